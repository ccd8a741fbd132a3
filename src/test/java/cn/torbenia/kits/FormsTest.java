/*
 * Checks the Forms conversions: integers to bytes in big- and little-endian order, hex strings and
 * fixed 32-byte BigInteger encodings. It also checks XOR, character code text, hex and decimal
 * checks, padding, ECC public key DER, and certificate PEM to DER.
 */
package cn.torbenia.kits;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

import cn.torbenia.exceptions.TAException;

public class FormsTest
{
	private static final byte[] B1234 = { 1, 2, 3, 4 };

	@Test
	public void convertsIntsToAndFromBytesInBothOrders()
	{
		// Bytes read big-endian: {1,2,3,4} gives 0x01020304; with offset 2 and length 2, only 3
		// and 4 are read, giving 0x0304.
		assertEquals(0x01020304, Forms.bytes2int(B1234));
		assertEquals(0x0304, Forms.bytes2int(B1234, 2, 2));
		assertArrayEquals(B1234, Forms.int2bytes(0x01020304));
		assertArrayEquals(B1234, Forms.bytes_Bits32(0x01020304));
		assertEquals(0x01020304, Forms.integer_Bits32(B1234));
		// A value with the top bit set, 0xF1020304, survives the round trip unchanged.
		assertEquals(0xF1020304, Forms.integer_Bits32(Forms.bytes_Bits32(0xF1020304)));
		assertEquals(0x0102, Forms.integer_Bits16(new byte[] { 1, 2 }));
		assertEquals(0xFFEE, Forms.integer_Bits16(Forms.bytes_Bits16(0xFFEE)));
		// The lower-case bits names are little-endian: 0x01020304 becomes {4,3,2,1}.
		assertArrayEquals(new byte[] { 4, 3, 2, 1 }, Forms.bytes_bits32(0x01020304));
		assertEquals(0x01020304, Forms.integer_bits32(new byte[] { 4, 3, 2, 1 }));
		assertArrayEquals(new byte[] { 2, 1 }, Forms.bytes_bits16(0x0102));
		assertEquals(0x0102, Forms.integer_bits16(new byte[] { 2, 1 }));
		assertEquals(0xEEFF, Forms.integer_bits16(Forms.bytes_bits16(0xEEFF)));
		assertEquals(7, Forms.integer_bits16(new byte[] { 7 }));
	}

	@Test
	public void convertsHexAndBigIntegers()
	{
		// Each byte becomes two upper-case digits, with -1 as FF and -128 as 80; the parser below
		// takes lower case too.
		assertEquals("00FF7F80", Forms.byteToHexString(new byte[] { 0, -1, 127, -128 }));
		assertArrayEquals(new byte[] { 0, -1, 127, -128 }, Forms.hexStringToByte("00ff7F80"));
		assertEquals("7F80", Forms.byteToHexString(new byte[] { 0, -1, 127, -128 }, 2, 2));

		byte[] max = new byte[32];
		Arrays.fill(max, (byte) 0xFF);
		BigInteger big = Forms.Byte32BigInteger(max);
		assertEquals(BigInteger.ONE.shiftLeft(256).subtract(BigInteger.ONE), big);
		assertArrayEquals(max, Forms.BigInteger32Byte(big));
		byte[] one = new byte[32];
		one[31] = 1;
		assertArrayEquals(one, Forms.BigInteger32Byte(BigInteger.ONE));
		assertArrayEquals(one, Forms.BigInteger2Bytes(BigInteger.ONE));
		// 2^255 and more: toByteArray() leads with a sign byte 00 that the 32 bytes leave out
		BigInteger top = BigInteger.ONE.shiftLeft(255).add(BigInteger.valueOf(0x1234));
		assertArrayEquals(Arrays.copyOfRange(top.toByteArray(), 1, 33), Forms.BigInteger2Bytes(top));
		assertArrayEquals(new byte[32], Forms.BigInteger32Byte(BigInteger.ZERO));

		// offset 1 starts at 0x80, which must read as positive
		assertEquals(BigInteger.valueOf(0x80FF), Forms.Byte2BigInteger(new byte[] { 1, (byte) 0x80, (byte) 0xFF }, 1, 2));
		// Here the bytes at offset 1 are 0x01 0x80, so the result is 0x0180.
		assertEquals(BigInteger.valueOf(0x0180), Forms.Byte2BigInteger(new byte[] { (byte) 0x80, 1, (byte) 0x80 }, 1, 2));
	}

	@Test
	public void xorsTextChecksAndEncodesKeys() throws Exception
	{
		assertArrayEquals(new byte[] { 3, 0 }, Forms.XOR(new byte[] { 1, 2 }, new byte[] { 2, 2 }));
		try {
			Forms.XOR(new byte[1], new byte[2]);
			fail();
		} catch (TAException expected) {
		}
		// Bytes {5,5} from offset 1 meet {6,0,0}: 5^6 = 3, 5^0 = 5 and the third byte is 0, so the
		// result takes the longer length, 3.
		assertArrayEquals(new byte[] { 3, 5, 0 }, Forms.bytesXor(new byte[] { 9, 5, 5 }, 1, 2, new byte[] { 3, 6, 0, 0 }, 1, 3));

		// Each character becomes four lower-case hex digits of its UTF-16 unit: A is 0041, U+FFE5
		// is ffe5, U+4E2D is 4e2d.
		assertEquals("0041ffe54e2d", Forms.toUTF("A\uffe5\u4e2d"));
		assertEquals("0100", Forms.toUTF("\u0100"));

		assertTrue(Forms.isHexadecimal("09afAF"));
		assertFalse(Forms.isHexadecimal("0A,FF"));
		assertFalse(Forms.isHexadecimal("0AG"));
		// With a length given, a 2-character string passes for 2 and fails for 3.
		assertTrue(Forms.isHexadecimal("0A", 2));
		assertFalse(Forms.isHexadecimal("0A", 3));
		assertTrue(Forms.isDecimal("0123"));
		assertFalse(Forms.isDecimal("12a"));

		// padModel80 adds 0x80 and then zeros up to 8 bytes; padMode0 adds zeros only, up to 4.
		assertArrayEquals(new byte[] { 1, 2, 3, (byte) 0x80, 0, 0, 0, 0 }, Forms.padModel80(new byte[] { 1, 2, 3 }, 8));
		assertArrayEquals(new byte[] { 1, 2, 3, 0 }, Forms.padMode0(new byte[] { 1, 2, 3 }, 4));

		byte[] xy = new byte[64];
		xy[0] = 1;
		xy[63] = 2;
		byte[] der = Forms.eccPublicKeyDerEncod(xy);
		// A 64-byte key gives 91 DER bytes, and passing it as two 32-byte halves produces the same
		// bytes.
		assertEquals(91, der.length);
		assertArrayEquals(der, Forms.eccPublicKeyDerEncod(Arrays.copyOf(xy, 32), Arrays.copyOfRange(xy, 32, 64)));
		assertArrayEquals(xy, Forms.parseEccPublicKeyDer(der));
		// parseEccPublicKeyDer returns null for the secp256k1 encoding of the same point.
		assertNull(Forms.parseEccPublicKeyDer(Forms.eccSecp256K1PublicKeyDerEncod(xy)));

		byte[] cert = { 0x30, 0x03, 0x02, 0x01, 0x05 };
		String pem = "-----BEGIN CERTIFICATE-----\r\n" + Base64.toBase64String(cert) + "\r\n-----END CERTIFICATE-----\r\n";
		// PEM text with CRLF lines is decoded to DER, and input already in DER comes back
		// unchanged.
		assertArrayEquals(cert, Forms.base64CertToDerCert(pem.getBytes()));
		assertArrayEquals(cert, Forms.base64CertToDerCert(cert));
	}
}
