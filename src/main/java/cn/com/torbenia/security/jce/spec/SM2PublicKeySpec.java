/*
 * Builds SM2 public key specs on sm2p256v1 from a point, from affine coordinates, or from unsigned
 * big-endian coordinate bytes.
 */
package cn.com.torbenia.security.jce.spec;

import java.math.BigInteger;

import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECPoint;

/**
 * An SM2 public point Q on the curve sm2p256v1.
 */
public class SM2PublicKeySpec extends ECPublicKeySpec
{
    public SM2PublicKeySpec(ECPoint q)
    {
        super(q, ECParameterSpec.SM2ParameterSpec);
    }

    public SM2PublicKeySpec(BigInteger x, BigInteger y)
    {
        this(ECParameterSpec.SM2ParameterSpec.getCurve().createPoint(x, y));
    }

    public SM2PublicKeySpec(byte[] x, byte[] y)
    {
        // Signum 1 keeps a leading byte of 0x80 or above from making the coordinate negative.
        this(new BigInteger(1, x), new BigInteger(1, y));
    }
}
