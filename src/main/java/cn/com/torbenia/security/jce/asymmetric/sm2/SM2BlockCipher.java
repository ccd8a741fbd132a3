/*
 * Wraps Bouncy Castle's SM2Engine as an AsymmetricBlockCipher whose ciphertext is DER-encoded
 * rather than in the engine's raw layout. Encryption splits the engine output 04||C1x||C1y||C2||C3
 * and encodes it as SEQUENCE { INTEGER x, INTEGER y, OCTET STRING C3, OCTET STRING C2 }.
 * Decryption parses that sequence and rebuilds the raw layout before passing it to the engine.
 * init must come before processBlock, since it sets both the direction flag and the engine's key.
 */
package cn.com.torbenia.security.jce.asymmetric.sm2;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import cn.com.torbenia.bc.util.Arrays;

import java.math.BigInteger;

public class SM2BlockCipher
    implements AsymmetricBlockCipher
{
    //加密还是解密     true 默认==加密
    private boolean encryption = true;
    private SM2Engine sm2Engine = new SM2Engine();

    public SM2BlockCipher() {

    }


    @Override
    public void init(boolean forEncryption, CipherParameters param) {
        this.encryption = forEncryption;
        sm2Engine.init(forEncryption, param);
    }

    @Override
    public int getInputBlockSize() {
        return 0;
    }

    @Override
    public int getOutputBlockSize()
    {
        return 0;
    }

    @Override
    public byte[] processBlock(byte[] in, int inOff, int len) throws InvalidCipherTextException
    {
        // The direction chosen at init decides whether the input is plaintext or a DER sequence.
        if (this.encryption) {
            return encrypt(in, inOff, len);
        }
        else
        {
            return decrypt(in, inOff, len);
        }
    }



    private byte[] encrypt(byte[] in, int inOff, int len) throws InvalidCipherTextException
    {
        //调用bc 加密方法
        byte[] result =sm2Engine.processBlock(in, inOff, len);
        // Offsets assume 32-byte coordinates and a 32-byte C3. Byte 0 is the 04 point prefix, x
        // sits at 1..32, y at 33..64, C2 (as long as the plaintext) at 65, and C3 follows it. For
        // example, len 16 gives a 113-byte engine output with C3 at offset 81.
        byte[] c1X = new byte[32];
        byte[] c1Y = new byte[32];
        byte[] c2 = new byte[len];
        byte[] c3 = new byte[32];
        System.arraycopy(result,1,c1X,0,32);
        System.arraycopy(result,33,c1Y,0,32);
        System.arraycopy(result,65,c2,0,len);
        System.arraycopy(result,65+len,c3,0,32);

        //按 c1_x, c1_y, c3, c2 的顺序进行 der 编码，最高位为 1 的整数前补 00
        ASN1EncodableVector  asn1Vector = new ASN1EncodableVector();
        // A first byte of 0x80 or more would read as a negative DER INTEGER, so such a value gets
        // a leading zero byte. Below that, BigInteger with signum 1 yields a positive integer
        // without leading zeros.
        int firstByte = c1X[0] & 0xFF;
        if (firstByte < 0x80) {
            asn1Vector.add(new ASN1Integer(new BigInteger(1, c1X)));
        }
        else {
            byte[] temp = new byte[33];
            System.arraycopy(c1X, 0, temp, 1, 32);
            asn1Vector.add(new ASN1Integer(temp));
        }
        firstByte = c1Y[0] & 0xFF;
        if (firstByte < 0x80) {
            asn1Vector.add(new ASN1Integer(new BigInteger(1, c1Y)));
        }
        else {
            byte[] temp = new byte[33];
            System.arraycopy(c1Y, 0, temp, 1, 32);
            asn1Vector.add(new ASN1Integer(temp));
        }

        // C3 is placed before C2, the reverse of the engine's raw order; decrypt reads them back
        // in this order.
        asn1Vector.add(new DEROctetString(c3));
        asn1Vector.add(new DEROctetString(c2));
        DERSequence derSequence = new DERSequence(asn1Vector);

        try {
            // A DER encoding failure is reported as InvalidCipherTextException, the only checked
            // exception processBlock declares.
            return derSequence.getEncoded("DER");
        }catch (Exception e){
            throw new InvalidCipherTextException("sm2 encrypt data der encode failed.",e);
        }
    }


    private byte[] decrypt(byte[] in, int inOff, int len) throws InvalidCipherTextException
    {
        // Only the len bytes at inOff are handed to the ASN.1 parser.
        byte[] realBuff = new byte[len];
        System.arraycopy(in,inOff,realBuff,0,len);
        //将ASN1数据 分解到 c1 c2 c3
        byte[] encryptedData ;
        BigInteger x = null;
        BigInteger y = null;
        byte[] c1X = null,c1Y = null;
        byte[] c2 = null;
        byte[] c3 = null;

        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(realBuff);
            // This error, and any wrong element type caught as ClassCastException, is rethrown by
            // the catch below as InvalidCipherTextException.
            if(seq.size() != 4)
                throw new InvalidCipherTextException("sm2 encrypt asn1 data sequence size must four");
            x = ((ASN1Integer)seq.getObjectAt(0)).getPositiveValue();
            y = ((ASN1Integer)seq.getObjectAt(1)).getPositiveValue();
            // BigInteger.toByteArray gives 33 bytes when the top bit of a 32-byte value is set,
            // because of the sign byte, and fewer bytes for small values. Each coordinate goes
            // through trimPreZeros with 32 before concatenation.
            c1X = Arrays.trimPreZeros(x.toByteArray(), 32);
            c1Y = Arrays.trimPreZeros(y.toByteArray(), 32);

            c3 = ((ASN1OctetString)seq.getObjectAt(2)).getOctets();
            c2 = ((ASN1OctetString)seq.getObjectAt(3)).getOctets();

            //拼装
            byte[] c1c2c3 = Arrays.concatenate(c1X,c1Y,c2,c3);
            //添加ECPOINT编码类型 04
            encryptedData = Arrays.concatenate(new byte[]{(byte)0x04},c1c2c3);
        }catch (Exception e){
            throw new InvalidCipherTextException("invlid sm2 encrypt data fomat.",e);
        }
        //调用bc解密方法
        return sm2Engine.processBlock(encryptedData, 0, encryptedData.length);
    }
}
