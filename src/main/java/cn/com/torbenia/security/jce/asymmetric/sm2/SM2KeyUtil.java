/*
 * Helpers that move SM2 public keys between the uncompressed 04||X||Y byte form and key objects.
 * They also turn JCA EC keys on the SM2 curve into Bouncy Castle key parameters. The curve check
 * compares a key's parameters, after EC5Util.convertSpec, with ECParameterSpec.SM2ParameterSpec.
 * SM2_DOMAIN holds the same curve in Bouncy Castle form.
 */
package cn.com.torbenia.security.jce.asymmetric.sm2;

import cn.com.torbenia.bc.util.Arrays;
import cn.com.torbenia.security.jce.spec.SM2PublicKeySpec;

import cn.com.torbenia.security.jce.asymmetric.util.EC5Util;
import cn.com.torbenia.security.jce.spec.ECParameterSpec;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;

public class SM2KeyUtil
{
    //将 04||X||Y 格式的未压缩点解析为公钥
    public static SM2PublicKey parserSm2PublicKey(byte[] pointBytes) throws IOException {

        // Exactly 65 bytes are required: the 04 prefix and two 32-byte coordinates. A null array
        // or a 33-byte compressed point fails with IOException.
        if(pointBytes != null && pointBytes.length == 65){
            if (pointBytes[0] != 0x04) {
                throw new IOException("Invalid ecpoint bytes.");
            }
        }else {
            throw new IOException("ECDHE_GM server key exchange message ecpoint params invalid.");
        }

        byte[] ecPointX = new byte[32];
        byte[] ecPointY = new byte[32];

        System.arraycopy(pointBytes,1,ecPointX,0,32);
        System.arraycopy(pointBytes,33,ecPointY,0,32);

        SM2PublicKeySpec sm2PublicKeySpec = new SM2PublicKeySpec(ecPointX, ecPointY);
        SM2PublicKey publicKey = new SM2PublicKey(sm2PublicKeySpec);

        return publicKey;
    }

    public static byte[] encodeECPoint(ECPoint ecPoint) {
        // toByteArray may give 33 bytes because of a sign byte, or fewer than 32 for small values.
        // Each coordinate passes through trimPreZeros with 32 before being joined after the 04
        // prefix.
        byte[] ecPointX = Arrays.trimPreZeros(ecPoint.getAffineX().toByteArray(),32);
        byte[] ecPointY = Arrays.trimPreZeros(ecPoint.getAffineY().toByteArray(),32);
        return Arrays.concatenate(new byte[]{(byte)0x04},ecPointX,ecPointY);
    }

    /**
     * SM2 curve, base point, order and cofactor in Bouncy Castle form, built once and shared by
     * both converters.
     */
    private static final ECDomainParameters SM2_DOMAIN = new ECDomainParameters(ECParameterSpec.SM2ParameterSpec.getCurve(),
            ECParameterSpec.SM2ParameterSpec.getG(), ECParameterSpec.SM2ParameterSpec.getN(), ECParameterSpec.SM2ParameterSpec.getH());

    //SM2 公钥(本包的或 SM2 曲线上的任何 Java EC 公钥)转为 BC 参数
    static ECPublicKeyParameters toPublicParameters(Key key) throws InvalidKeyException {
        // Any ECPublicKey whose parameters match the SM2 curve is accepted, not only SM2PublicKey.
        if (!(key instanceof ECPublicKey) || !onSm2Curve((ECKey) key))
            throw new InvalidKeyException("Not an SM2 public key.");
        ECPoint w = ((ECPublicKey) key).getW();
        try {
            // createPoint rebuilds the point on the Bouncy Castle curve; any
            // IllegalArgumentException it throws is reported as InvalidKeyException.
            return new ECPublicKeyParameters(SM2_DOMAIN.getCurve().createPoint(w.getAffineX(), w.getAffineY()), SM2_DOMAIN);
        } catch (IllegalArgumentException e) {
            throw new InvalidKeyException("Invalid SM2 public point.", e);
        }
    }

    //SM2 私钥转为 BC 参数
    static ECPrivateKeyParameters toPrivateParameters(Key key) throws InvalidKeyException {
        if (!(key instanceof ECPrivateKey) || !onSm2Curve((ECKey) key))
            throw new InvalidKeyException("Not an SM2 private key.");
        // The scalar S is paired with the shared SM2 domain, not with the key's own parameter
        // object.
        return new ECPrivateKeyParameters(((ECPrivateKey) key).getS(), SM2_DOMAIN);
    }

    private static boolean onSm2Curve(ECKey key) {
        // A key whose getParams returns null counts as not on the SM2 curve.
        return key.getParams() != null && EC5Util.convertSpec(key.getParams(), false).equals(ECParameterSpec.SM2ParameterSpec);
    }
}
