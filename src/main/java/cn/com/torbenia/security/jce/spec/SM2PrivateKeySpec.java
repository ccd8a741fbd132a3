package cn.com.torbenia.security.jce.spec;

import java.math.BigInteger;

import org.bouncycastle.jce.spec.ECPrivateKeySpec;

/**
 * An SM2 private scalar d on the curve sm2p256v1.
 */
public class SM2PrivateKeySpec extends ECPrivateKeySpec
{
    public SM2PrivateKeySpec(BigInteger d)
    {
        super(d, ECParameterSpec.SM2ParameterSpec);
    }
}
