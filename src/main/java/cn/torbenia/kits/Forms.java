/*
 * Static helpers that convert between ints, longs, BigIntegers, hex strings and byte arrays in
 * both byte orders, pad and XOR buffers, wrap and unwrap 64-byte elliptic-curve points with fixed
 * DER prefixes, and run simple text checks. The class holds no instance state. Its only shared
 * data are the hex digit table and the two DER prefix arrays, which hexStringToByte builds from
 * hex text when the class loads. Names with an uppercase part, such as integer_Bits32 and
 * bytes_Bits32, work big-endian, while integer_bits32 and bytes_bits32 work little-endian, so a
 * value must be read back with the counterpart of the method that wrote it.
 */
package cn.torbenia.kits;

import cn.torbenia.exceptions.TAException;
import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Forms {
	/**
	 * Reads four bytes from offset as a big-endian int, shifting the result left one byte before
	 * OR-ing in each next byte; {0x01,0x02,0x03,0x04} at offset 0 gives 0x01020304. A null array
	 * gives 0, and fewer than four bytes after offset throws ArrayIndexOutOfBoundsException.
	 */
	public static int bytes2int(byte[] b, int offset) {

		if (b == null) {
			return 0;
		}

		int mask = 0xFF;
		int temp = 0;
		int res = 0;

		for (int i = 0; i < 4; i++) {

			res <<= 8;

			// Masking with 0xFF stops a negative byte from sign-extending: (byte)0x80 becomes 128
			// rather than -128, so it fills only the lowest eight bits.
			temp = b[offset + i] & mask;
			res |= temp;
		}

		return res;
	}
	/**
	 * Big-endian decode of up to four bytes in which missing bytes count as zero low-order bytes,
	 * so {0x12} gives 0x12000000 and {0x12,0x34} gives 0x12340000; an empty array throws on B1[0].
	 */
	public static int integer_Bits32(byte[] B1) {
		int rt = 0;
		
		if(B1 == null) {
			return rt;
		}
		
		// The shift promotes the byte to a sign-extended int, so the mask is what keeps a negative
		// byte from setting bits above its slot.
		rt = rt | ((B1[0] << 24) & 0xFF000000);	
		if(B1.length >= 2)
        rt = rt | ((B1[1] << 16) & 0xFF0000);
		if(B1.length >= 3)
        rt = rt | ((B1[2] << 8) & 0xFF00);
		if(B1.length >= 4)
        rt = rt | ((B1[3] << 0) & 0xFF);
		
		return rt;
		
	}
	
		/**
		 * Two-byte big-endian counterpart: {0x12,0x34} gives 0x1234 and {0x12} gives 0x1200; only
		 * the low 16 bits can be set, so the result is never negative.
		 */
		public static int integer_Bits16(byte[] B1) {
			int rt = 0;
			
			if(B1 == null) {
				return rt;
			}
			
			rt = rt | ((B1[0] << 8) & 0xFF00);	
			if(B1.length >= 2)
	        rt = rt | ((B1[1] << 0) & 0xFF);
			
			return rt;
			
		}
	
	/**
	 * Big-endian encoding, the inverse of integer_Bits32 and bytes2int: 0x01020304 becomes
	 * {0x01,0x02,0x03,0x04}.
	 */
	public static byte[] bytes_Bits32(int I) {
		byte[] rt = new byte[4];
		rt[3] = (byte) ((I >> 0) & 0xFF);
		rt[2] = (byte) ((I >> 8) & 0xFF);
		rt[1] = (byte) ((I >> 16) & 0xFF);
		rt[0] = (byte) ((I >> 24) & 0xFF);
		return rt;
	}
	
	/**
	 * Keeps only the low 16 bits of I, high byte first, so 0x12345678 gives {0x56,0x78}.
	 */
	public static byte[] bytes_Bits16(int I) {
		byte[] rt = new byte[2];
		rt[1] = (byte) ((I >> 0) & 0xFF);
		
		rt[0] = (byte) ((I >> 8) & 0xFF);
		return rt;
		
	}
	
	public static byte[] bytes_Bits(int I) {
		byte[] rt = new byte[1];
		rt[0] = (byte) ((I >> 0) & 0xFF);
		return rt;
		
	}

	/**
	 * Little-endian decode in which b[0] is the lowest byte, so {0x78,0x56,0x34,0x12} gives
	 * 0x12345678. Shorter arrays leave the missing high bytes zero, so {0x12} gives 0x12; an empty
	 * array throws on b[0].
	 */
	public static int integer_bits32(byte[] b) {
		
		int rt = 0;
		
		if(b == null) {
			return rt;
		}
		
        if(b.length >= 4)		
		rt = rt | ((b[3] << 24) & 0xFF000000);	
        if(b.length >= 3)
        rt = rt | ((b[2] << 16) & 0xFF0000);
        if(b.length >= 2)
        rt = rt | ((b[1] << 8) & 0xFF00);
        rt = rt | ((b[0] << 0) & 0xFF);
		
		return rt;
		
	}


	/**
	 * Little-endian two-byte decode: {0x34,0x12} gives 0x1234.
	 */
	public static int integer_bits16(byte[] b) {
		
		int rt = 0;
		
		if(b == null) {
			return rt;
		}
		
        
        if(b.length >= 2)
        rt = rt | ((b[1] << 8) & 0xFF00);
        rt = rt | ((b[0] << 0) & 0xFF);
		return rt;
		
	}
	
	/**
	 * Little-endian encoding, the inverse of integer_bits32: 0x12345678 becomes
	 * {0x78,0x56,0x34,0x12}.
	 */
	public static byte[] bytes_bits32(int i) {
		byte[] rt = new byte[4];
		
		 rt[0] = (byte) ((i >> 0) & 0xFF);
	     rt[1] = (byte) ((i >> 8) & 0xFF);
	     rt[2] = (byte) ((i >> 16) & 0xFF);
	     rt[3] = (byte) ((i >> 24) & 0xFF);
		return rt;
		
	}
	
	/**
	 * Low 16 bits, low byte first: 0x1234 becomes {0x34,0x12}.
	 */
	public static byte[] bytes_bits16(int i) {
		byte[] rt = new byte[2];
		
		 rt[0] = (byte) ((i >> 0) & 0xFF);
	     rt[1] = (byte) ((i >> 8) & 0xFF);
		return rt;
		
	}
	
	public static void printBuf(String title, byte[] buf) {
		printBuf(title, buf, 0, buf.length);
	}

	/**
	 * Prints length bytes from offset as uppercase hex, with a space after every fourth byte and a
	 * new tab-indented line after every 32nd; the header shows the full buf.length, not length.
	 */
	public static void printBuf(String title, byte[] buf, int offset, int length) {

		if (buf == null) {
			System.out.printf("%s is null\n", title);
		}

		else {

			System.out.printf("%s, length=<%d>\n\t", title, buf.length);

			for (int i = 0; i < length; i++) {
				System.out.printf("%02X", buf[offset + i]);

				if ((i + 1) % 4 == 0)
					System.out.printf(" ");

				// The second test skips the break after the byte that ends the whole array, so a
				// 32-byte buffer prints as a single line.
				if ((i + 1) % 32 == 0 && (i + 1) != buf.length)
					System.out.printf("\n\t");
			}

			System.out.println();
		}
	}

	public static void printInfo() {
		// A fresh Throwable captures the current stack: element 0 is this method and element 1 its
		// caller, whose class and method names are printed with no separator.
		StackTraceElement[] stack = (new Throwable()).getStackTrace();
		String str = String.format( stack[1].getClassName() + stack[1].getMethodName());
		System.out.println(str);
	}
	public static void printInfo(String formater, Object... args) {
		StackTraceElement[] stack = (new Throwable()).getStackTrace();
		// The caller's name is prefixed to formater and the whole string is then formatted, so the
		// specifiers in formater are filled from args left to right.
		String str = String.format( stack[1].getClassName() + stack[1].getMethodName() + " " + formater, args);
		System.out.println(str);
	}
	
	/**
	 * Builds the formatted message followed by each supplied stack element on its own line, then
	 * prints it all in one println.
	 */
	public static void printInfo(StackTraceElement[] statck,String formater, Object... args) {
		StringBuilder sb = new StringBuilder(String.format(formater, args) + '\n');
		
		
		for (StackTraceElement s : statck) {
			sb.append(s.toString() + '\n');
		}
		System.out.println(sb.toString());
	}
	/**
	 * Like bytes2int(b, offset) but reads min(leng, 4) bytes, so a short field is right-aligned:
	 * {0x01,0x02} with leng 2 gives 0x0102, and leng 0 gives 0.
	 */
	public static int bytes2int(byte[] b, int offset, int leng) {

		if (b == null) {
			return 0;
		}

		int mask = 0xFF;
		int temp = 0;
		int res = 0;

		for (int i = 0; i < leng && i < 4; i++) {
			res <<= 8;
			temp = b[offset + i] & mask;
			res |= temp;
		}

		return res;
	}
	/**
	 * The same big-endian loop widened to at most eight bytes in a long; temp is masked to 0..255
	 * before the OR, so {0xFF} with leng 1 gives 255.
	 */
	public static long bytes2long(byte[] b, int offset, int leng) {

		if (b == null) {
			return 0l;
		}

		int mask = 0xFF;
		int temp = 0;
		long res = 0;

		for (int i = 0; i < leng && i < 8; i++) {
			res <<= 8;
			temp = b[offset + i] & mask;
			res |= temp;
		}

		return res;
	}

	public static byte[] int2bytes(int i) {

		byte[] res = new byte[4];

		res[0] = (byte) ((i >> 24) & 0xFF);
		res[1] = (byte) ((i >> 16) & 0xFF);
		res[2] = (byte) ((i >> 8) & 0xFF);
		res[3] = (byte) (i & 0xFF);

		return res;
	}
	/**
	 * Encodes s high byte first, so (short)0x1234 gives {0x12,0x34}; the two bytes are returned
	 * whether or not ba received them.
	 */
	public static byte[] short2bytes(byte[] ba, int offset, short s) {

		byte[] res = new byte[2];

		
		res[0] = (byte) ((s >> 8) & 0xFF);
		res[1] = (byte) (s >> 0 & 0xFF);
		
		// copy into the caller's buffer only when both bytes fit
		if (ba != null && offset + 2 <= ba.length) {
			System.arraycopy(res, 0, ba, offset, 2);
		}
		return res;
	}

	/**
	 * Same as bytes2int(b, 0): four bytes big-endian from the start of b.
	 */
	public static int bytes2int(byte[] b) {

		if (b == null) {
			return 0;
		}

		int mask = 0xFF;
		int temp = 0;
		int res = 0;

		for (int i = 0; i < 4; i++) {
			res <<= 8;
			temp = b[i] & mask;
			res |= temp;
		}

		return res;
	}
	/**
	 * XORs the two ranges position by position over the shorter length, and sizes the result to
	 * the longer length, leaving the rest zero; lenA 4 and lenB 2 give four bytes whose last two
	 * are 0. A range that runs past its array gives null.
	 */
	public static byte[] bytesXor (byte[]a , int offsetA , int lenA, byte[]b, int offsetB, int lenB) {
		
		if ( a.length < offsetA + lenA || b.length < offsetB + lenB) {
			return null;
		}
		
		byte[] ret = new byte[lenA>lenB?lenA:lenB];
		int xorlen =  lenA>lenB?lenB:lenA;
		for (int i = 0; i < xorlen; i++ ) {
			ret[i] = (byte)(a[offsetA + i] ^ (b[offsetB + i] & 0xff));
		}
		return ret;
	}
	
	
	/**
	 * Reads exactly 32 bytes as an unsigned big-endian number through a 64-digit hex string, so
	 * the result is never negative; null or any other length gives null.
	 */
	public static BigInteger Byte32BigInteger(byte[] inData) {
		String s = new String();
		if ((inData == null) || (inData.length != 32)) {
			return null;
		}

		for (int i = 0; i < 32; i++) {
			s = s + String.format("%02X", inData[i]);
		}
	
		BigInteger bi = new BigInteger(s,16);
		return bi;
	}
	/**
	 * Reads length bytes from offset as an unsigned big-endian number: {0x80} becomes {0x00,0x80},
	 * which is 128 instead of -128. Null or a range past the end gives null.
	 */
	public static BigInteger Byte2BigInteger(byte[] inBytes,int offset, int length) {
		
		if((inBytes == null) || (inBytes.length < offset +length)) {
			return null;
		}
			
		byte[] tmp;
		// a leading zero byte keeps negative-looking input positive
		if(inBytes[offset] < 0) {
			tmp = new byte[length+1];
			System.arraycopy(inBytes, offset, tmp , 1, length);
		}else {
			tmp = new byte[length];
			System.arraycopy(inBytes, offset, tmp , 0, length);
			
		}
		
		BigInteger out = new BigInteger(tmp);
		
		return out;
	}
	
	/**
	 * Writes iB as exactly 32 big-endian bytes, left-padded with zeros; 255 has toByteArray
	 * {0x00,0xFF}, which lands in ret[30..31].
	 */
	public static byte[] BigInteger32Byte(BigInteger iB) {
		if (iB == null) {
			return null;
		}

		byte[] ret = new byte[32];
		byte[] tmp = iB.toByteArray();
		// toByteArray adds a 0x00 sign byte when the top bit of a 32-byte magnitude is set, giving
		// 33 bytes, and that byte is dropped here; any other array longer than 32 bytes gives a
		// negative destination index, which System.arraycopy rejects with an exception.
		if ((tmp.length == 33) && (tmp[0] == (byte) 0x00) && (tmp[1] < 0)) {

			System.arraycopy(tmp, 1, ret, 0, 32);
		} else {
			System.arraycopy(tmp, 0, ret, 32 - tmp.length, tmp.length);
		}
		return ret;
	}
	public static byte[] BigInteger2Bytes(BigInteger iB) {
		return BigInteger32Byte(iB);
	}
	
	/**
	 * Turns each UTF-16 char into four lowercase hex digits: "A" becomes "0041" and "é" becomes
	 * "00e9"; null is treated as "" and gives "".
	 */
	public static String toUTF(String inPara) {
		String rtStr = new String("");
		if (inPara == null) {
			inPara = "";
		}

		for (int i = 0; i < inPara.length(); i++) {
			char temChr = inPara.charAt(i);
			int ascChr = temChr + 0;
			String hex = Integer.toHexString(ascChr);
			
			// Integer.toHexString drops leading zeros, so the switch restores the fixed width of
			// four digits.
			switch (hex.length()) {
			
			case 1:
				hex = "000" + hex;
				break;
			case 2:
				hex = "00" + hex;
				break;
			case 3:
				hex = "0" + hex;
				break;

			default:
				break;
			}
			rtStr = rtStr + hex;
		}

		return rtStr;
	}

	/**
	 * Digit table used both for encoding, where a nibble indexes a character, and by toByte, where
	 * indexOf maps a character back. Because it is uppercase, hexStringToByte upper-cases its
	 * input before looking digits up.
	 */
	private static final String hexStr = "0123456789ABCDEF";

	/**
	 * Encodes the first len bytes, high nibble first, in uppercase: {0x3C,0x0A} gives "3C0A"; null
	 * gives null.
	 */
	public static String byteToHexString(byte[] b, int len) {

		if (b == null) {
			return null;
		}


		StringBuffer sb = new StringBuffer(len * 2);

		for (int i = 0; i < len; i++) {
			sb.append(hexStr.charAt((b[i] & 0xF0) >> 4));
			sb.append(hexStr.charAt((b[i] & 0x0F) >> 0));
		}

		return sb.toString();
	}
	/**
	 * Same encoding over the len bytes that start at offset.
	 */
	public static String byteToHexString(byte[] b, int offset, int len) {

		if (b == null) {
			return null;
		}


		StringBuffer sb = new StringBuffer(len * 2);

		for (int i = offset; i < offset + len; i++) {
			sb.append(hexStr.charAt((b[i] & 0xF0) >> 4));
			sb.append(hexStr.charAt((b[i] & 0x0F) >> 0));
		}

		return sb.toString();
	}

	/**
	 * Decodes pairs of hex digits of either case with Character.digit: "3c0A" gives {0x3C,0x0A}.
	 * An odd-length string throws StringIndexOutOfBoundsException because the last digit has no
	 * partner.
	 */
	public static byte[] hexStringToByteArray(String s) {

		if (s == null)
			return null;

		int len = s.length();

		byte[] data = new byte[len / 2];

		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));
		}

		return data;
	}

	
	public static String byteToHexString(byte[] b) {

		if (b == null) {
			return null;
		}


		StringBuffer sb = new StringBuffer(b.length * 2);

		for (int i = 0; i < b.length; i++) {
			sb.append(hexStr.charAt((b[i] & 0xF0) >> 4));
			sb.append(hexStr.charAt((b[i] & 0x0F) >> 0));
		}

		return sb.toString();
	}

	/**
	 * Decodes pairs of digits after upper-casing, so "a1" gives {0xA1}; with an odd length the
	 * final character is ignored, since only length/2 bytes are built.
	 */
	public static byte[] hexStringToByte(String hex) {

		if (hex == null) {
			return null;
		}

		int len = (hex.length() / 2);
		hex = hex.toUpperCase();
		byte[] result = new byte[len];
		char[] achar = hex.toCharArray();
		for (int i = 0; i < len; i++) {
			int pos = i * 2;
			result[i] = (byte) (toByte(achar[pos]) << 4 | toByte(achar[pos + 1]));
		}
		return result;
	}

	/**
	 * Position of c in hexStr, which is its nibble value; a character not in the table gives -1.
	 */
	private static byte toByte(int c) {
		byte b = (byte) hexStr.indexOf(c);
		return b;
	}
	



	// DER prefix of an SM2 public key; the 64-byte X||Y point follows it
	public static final byte[] gEccDerHeader = hexStringToByte("3059301306072A8648CE3D020106082A811CCF5501822D03420004");

	
	/**
	 * Both patterns need at least one character, so an empty string fails every isHexadecimal and
	 * isDecimal check.
	 */
	private static final String hPattern = "^[0-9A-Fa-f]+$";
	private static final String nPattern = "^[0-9]+$";
	
	

	/**
	 * Prefixes a 64-byte point, X then Y, with gEccDerHeader; null or any other length gives null.
	 */
	public static byte[] eccPublicKeyDerEncod(byte[] publickey) {

		if(publickey == null || publickey.length != 64) {
			return null;
		}
		byte[] rt = new byte[gEccDerHeader.length + publickey.length];
		
		System.arraycopy(gEccDerHeader, 0, rt, 0, gEccDerHeader.length);
		System.arraycopy(publickey, 0, rt, gEccDerHeader.length, publickey.length);
		
		return rt;
	}
    
	/**
	 * Same encoding built from separate 32-byte X and Y halves, each checked for length.
	 */
	public static byte[] eccPublicKeyDerEncod(byte[] x, byte[] y) {
		
         if(x == null || y == null || x.length != 32 || y.length != 32) {
        	 return null;
         }		
		
		byte[] rt = new byte[gEccDerHeader.length + x.length + y.length];
		
		System.arraycopy(gEccDerHeader, 0, rt, 0, gEccDerHeader.length);
		System.arraycopy(x, 0, rt, gEccDerHeader.length, x.length);
		System.arraycopy(y, 0, rt, gEccDerHeader.length + x.length, y.length);
		
		return rt;
	}
	
	/**
	 * Inverse of eccPublicKeyDerEncod: the last 64 bytes are taken as the point, and everything
	 * before them must equal gEccDerHeader byte for byte, or the result is null. A 64-byte input
	 * leaves an empty prefix, which does not match, so it also gives null.
	 */
	public static byte[] parseEccPublicKeyDer(byte[] publicKeyDer) {
		
		if(publicKeyDer == null || publicKeyDer.length < 64) {
			return null;
		}
		
		byte[] thisDerHeader = new byte[publicKeyDer.length -64];
		byte[] rt = new byte[64];
		
		System.arraycopy(publicKeyDer, 0, thisDerHeader, 0, thisDerHeader.length);
		
		if(!Arrays.equals(thisDerHeader, gEccDerHeader)) {
		    return null;
		}
		
		System.arraycopy(publicKeyDer, publicKeyDer.length - 64, rt, 0, 64);
		
		return rt;
		
	}
	/**
	 * Uses Java object serialization; flush runs before toByteArray so that buffered stream data
	 * is included. Any IOException, such as one for an object that is not Serializable, gives
	 * null.
	 */
	public static byte[] objectToByteArray(Object obj) {
		byte[] bytes = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(obj);
			oos.flush();
			bytes = bos.toByteArray();
			oos.close();
			bos.close();
		} catch (IOException ex) {
			bytes = null;
		}

		return bytes;
	}
	/**
	 * Reverses objectToByteArray; on a stream or class-lookup error the stack trace is printed and
	 * null is returned, so a failure looks the same as a serialized null.
	 */
	public static Object byteArrayToObject(byte[] bytes) {
		
		if(bytes == null)
			return null;
		
		Object obj = null;
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			ObjectInputStream ois = new ObjectInputStream(bis);
			obj = ois.readObject();
			ois.close();
			bis.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
		}
		return obj;
	}

	
	/**
	 * Accepts the CJK ideograph blocks and also the general punctuation, CJK symbols and
	 * halfwidth/fullwidth forms blocks, so a fullwidth comma counts as well.
	 */
	public static boolean isChinese(char c) {
		Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
		 
		if(ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS  
                 || ub== Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS 
                 || ub== Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
               || ub == Character.UnicodeBlock.GENERAL_PUNCTUATION 
               || ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION  
               || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {  
             return true;  
         }  
         return false;  
	}
	
/**
 * Treats text as garbled when more than 40% of what remains after stripping is neither a letter, a
 * digit nor in a block isChinese accepts: "ab©©©" gives 3/5 = 0.6 and so true. Input that strips
 * to nothing gives 0/0 = NaN, which fails the comparison, so the result is false.
 */
public static boolean isMessyCode(String strName) {
		
		// In a Java string "\b" is the backspace character, so this pattern removes backspace,
		// form feed, tab, CR and LF characters.
		Pattern p=Pattern.compile("\b*\f*\t*\r*\n*");  
		Matcher m=p.matcher(strName);  
		String after=m.replaceAll("");  
		String temp=after.replaceAll("\\p{P}","");  
		char[] ch = temp.trim().toCharArray();  
		float chLength = ch.length;  
		float count = 0;  
		for (int i = 0; i < ch.length; i++) {  
		char c = ch[i];  
		if (!Character.isLetterOrDigit(c)) {  
		if (!isChinese(c)) {  
		count = count + 1;  
		}  
		}  
		  
		}  
		float result = count / chLength;  
		if (result > 0.40) {  
		return true;  
		} else {  
		return false;  
		}  
		  
		}    
	
	/**
	 * Forces pPara to exactly pDigit characters: longer input keeps its last pDigit characters
	 * ("12345" with 3 gives "345"), and shorter input is left-padded with '0' ("7" with 3 gives
	 * "007").
	 */
	public static String trimPara(String pPara, int pDigit) {
			
		if(pPara.length() > pDigit) {
			pPara = pPara.substring(pPara.length() - pDigit);
		}else if(pPara.length() < pDigit) {
			int pLength = pPara.length();
			for(int i=0;i + pLength < pDigit;i++) {
				pPara = "0" + pPara;
			}
		}
          
		return pPara;
	}
	
	/**
	 * Appends a 0x80 marker, then zero bytes up to the next multiple of groupLen: 14 bytes with
	 * groupLen 16 become 15 and then 16, while 16 bytes become 17 and then 32.
	 */
	public static byte[]  padModel80(byte[] input, int groupLen) {
		byte[] zero = hexStringToByte("00");
		byte[] marker = hexStringToByte("80");
		byte[] marked = new byte[input.length +1];
		System.arraycopy(input, 0, marked, 0,input.length);
		System.arraycopy(marker, 0, marked, input.length, 1);
		byte[] padding = null;
		int strLen = marked.length;
		if( (strLen%groupLen) != 0 ) {
			// ((strLen + groupLen)/groupLen)*groupLen is the next multiple above strLen: 17 with
			// 16 gives 32, so lessLen is 15.
			int lessLen = ((strLen + groupLen)/groupLen) *groupLen - strLen;
			padding = new byte[lessLen];
			for(int i = 0; i<  lessLen; i++) {
				padding[i] += zero[0];
			}
		}else {
			return   marked;
		}
		byte[] padded = new byte[marked.length + padding.length];
		System.arraycopy(marked, 0, padded, 0,marked.length);
		System.arraycopy(padding, 0, padded, marked.length,padding.length);
		return padded;
	}
	
	    /**
	     * Zero-pads to the next multiple of groupLen, so 10 bytes with 8 become 16. Input already
	     * on a boundary, including an empty array, is returned as the same array.
	     */
	    public static byte[] padMode0(byte[] input, int groupLen) {
		byte[] padding = null;
		byte[] zero = hexStringToByte("00");
		
		int strLen = input.length; 
		if( (strLen%groupLen) != 0 ) {
			int lessLen = ((strLen + groupLen)/groupLen) *groupLen - strLen;
			padding = new byte[lessLen];
			for(int i = 0; i<  lessLen; i++) {
				padding[i] += zero[0];
			}
		}else {
			return   input;
		}
		byte[] padded = new byte[input.length+padding.length];
		System.arraycopy(input, 0, padded, 0,input.length);
		System.arraycopy(padding, 0, padded, input.length,padding.length);
			return padded;
	}
	
	public static boolean isHexadecimal(String str) {
		return Pattern.matches(hPattern, str);
	}
	/**
	 * The length check comes first, so "0A" with length 3 fails even though it is valid hex.
	 */
	public static boolean isHexadecimal(String str, int length ) {
		if(str.length() != length)
			 return false;
		
		return Pattern.matches(hPattern, str);
	}
	
	public static boolean isDecimal(String str) {
		return Pattern.matches(nPattern, str);
	}
	
	public static boolean isDecimal(String str, int length ) {
		if(str.length() != length)
			 return false;
		return Pattern.matches(nPattern, str);
	}
	/**
	 * XORs two equal-length arrays byte by byte; unequal lengths throw TAException.
	 */
	public static byte[] XOR(byte[] a, byte[] b) throws TAException {
		if (a.length != b.length) {
			throw new TAException("Decryption not macth XOR Faild.");
		}

		byte []result = new byte[a.length] ;
		
		for (int i = 0; i < b.length; i++) {
			result[i] = (byte) (a[i] ^ b[i]);
		}
		 return result;
	}
	// rejects runs of 6+ repeated characters and 6+ ascending or descending digits
	public static boolean WeakPasswordCheck(String str) {
		boolean result = false;
		// True means the password passes, because it is set only when neither pattern matches. The
		// first pattern needs a word character followed by at least five copies of it, so "aaaaaa"
		// and "111111" fail; the second needs five steps between consecutive digits ending in a
		// digit, so "123456" and "654321" fail while "12345" passes.
		Matcher m = Pattern.compile("(\\w)\\1{5,6}").matcher(str);
		Matcher mm = Pattern.compile("(?:(?:0(?=1)|1(?=2)|2(?=3)|3(?=4)|4(?=5)|5(?=6)|6(?=7)|7(?=8)|8(?=9)){5}|(?:9(?=8)|8(?=7)|7(?=6)|6(?=5)|5(?=4)|4(?=3)|3(?=2)|2(?=1)|1(?=0)){5})\\d").matcher(str);
		
		if(m.find() || mm.find())
			result = false;
		else
			result =  true;
	  return result;
	}
	
	// DER prefix of a P-256 public key; the 64-byte X||Y point follows it
	public static final byte[] gEccSecp256K1DerHeader = hexStringToByte("3059301306072A8648CE3D020106082A8648CE3D03010703420004");

	/**
	 * Same layout as eccPublicKeyDerEncod, with gEccSecp256K1DerHeader as the prefix.
	 */
	public static byte[] eccSecp256K1PublicKeyDerEncod(byte[] publickey) {

		if(publickey == null || publickey.length != 64) {
			return null;
		}
		byte[] rt = new byte[gEccSecp256K1DerHeader.length + publickey.length];
		
		System.arraycopy(gEccSecp256K1DerHeader, 0, rt, 0, gEccSecp256K1DerHeader.length);
		System.arraycopy(publickey, 0, rt, gEccSecp256K1DerHeader.length, publickey.length);
		
		return rt;
	}
    
	public static byte[] eccSecp256K1PublicKeyDerEncod(byte[] x, byte[] y) {
		
         if(x == null || y == null || x.length != 32 || y.length != 32) {
        	 return null;
         }		
		
		byte[] rt = new byte[gEccSecp256K1DerHeader.length + x.length + y.length];
		System.arraycopy(gEccSecp256K1DerHeader, 0, rt, 0, gEccSecp256K1DerHeader.length);
		System.arraycopy(x, 0, rt, gEccSecp256K1DerHeader.length, x.length);
		System.arraycopy(y, 0, rt, gEccSecp256K1DerHeader.length + x.length, y.length);
		
		return rt;
	}
	
	/**
	 * Mirrors parseEccPublicKeyDer against gEccSecp256K1DerHeader, so a key built with the other
	 * prefix gives null.
	 */
	public static byte[] parseEccSecp256K1PublicKeyDer(byte[] publicKeyDer) {
		
		if(publicKeyDer == null || publicKeyDer.length < 64) {
			return null;
		}
		
		byte[] thisDerHeader = new byte[publicKeyDer.length -64];
		byte[] rt = new byte[64];
		
		System.arraycopy(publicKeyDer, 0, thisDerHeader, 0, thisDerHeader.length);
		
		if(!Arrays.equals(thisDerHeader, gEccSecp256K1DerHeader)) {
		    return null;
		}
		
		System.arraycopy(publicKeyDer, publicKeyDer.length - 64, rt, 0, 64);
		
		return rt;
		
	}
	/**
	 * If the text holds a PEM begin marker, the markers and line breaks are removed and the rest
	 * is Base64-decoded into DER; otherwise the input is returned unchanged, as the same array.
	 */
	public static byte[] base64CertToDerCert(byte[] base64Cert)
	{
		// The bytes are decoded with the platform default charset, which is enough to find the
		// ASCII markers.
		String content = new String(base64Cert);
		byte[] dercert = base64Cert;
		
		if(content.contains("-----BEGIN CERTIFICATE-----"))
		{
			content = content.replace("-----BEGIN CERTIFICATE-----", "");
			content = content.replace("-----END CERTIFICATE-----", "");
			content = content.replace("\r", "");
			content = content.replace("\n", "");
			content = content.replace("\r\n", "");
			
			dercert = Base64.decode(content.getBytes());
		}
		
		return dercert;
	}

	

}
