/*
 * Adapts Bouncy Castle's EC5Util to the call forms the SM2 key classes use. It converts a JDK EC
 * parameter spec into this package's ECParameterSpec, converts points, and looks up curves with
 * the default Bouncy Castle configuration.
 */
package cn.com.torbenia.security.jce.asymmetric.util;

import org.bouncycastle.asn1.x9.X962Parameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

import cn.com.torbenia.security.jce.spec.ECParameterSpec;

/**
 * Bouncy Castle's EC5Util, with the call forms the SM2 key classes use.
 */
public class EC5Util extends org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util
{
    public static ECParameterSpec convertSpec(java.security.spec.ECParameterSpec ecSpec, boolean withCompression)
    {
        org.bouncycastle.jce.spec.ECParameterSpec spec = org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util.convertSpec(ecSpec);
        // Rebuilt from curve, generator, order, cofactor and seed so that the result has this
        // package's type rather than Bouncy Castle's.
        return new ECParameterSpec(spec.getCurve(), spec.getG(), spec.getN(), spec.getH(), spec.getSeed());
    }

    public static ECPoint convertPoint(java.security.spec.ECParameterSpec ecSpec, java.security.spec.ECPoint point, boolean withCompression)
    {
        return convertPoint(ecSpec, point);
    }

    public static ECCurve getCurve(X962Parameters params)
    {
        return getCurve(BouncyCastleProvider.CONFIGURATION, params);
    }
}
