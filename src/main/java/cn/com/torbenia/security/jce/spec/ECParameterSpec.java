/*
 * Carries Bouncy Castle EC domain parameters under this package's own type. It also builds, once
 * at class load, the shared spec of the SM2 curve sm2p256v1 that the SM2 key specs use.
 */
package cn.com.torbenia.security.jce.spec;

import java.math.BigInteger;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Bouncy Castle's EC parameter spec, with the SM2 curve sm2p256v1.
 */
public class ECParameterSpec extends org.bouncycastle.jce.spec.ECParameterSpec
{
    public static final ECParameterSpec SM2ParameterSpec;

    static
    {
        // Looked up by name in Bouncy Castle's GM named-curve table.
        X9ECParameters sm2 = GMNamedCurves.getByName("sm2p256v1");
        SM2ParameterSpec = new ECParameterSpec(sm2.getCurve(), sm2.getG(), sm2.getN(), sm2.getH(), sm2.getSeed());
    }

    public ECParameterSpec(ECCurve curve, ECPoint G, BigInteger n, BigInteger h, byte[] seed)
    {
        super(curve, G, n, h, seed);
    }
}
