/*
 * Generates SM2 key pairs by running Bouncy Castle's ECKeyPairGenerator over the curve in
 * ECParameterSpec.SM2ParameterSpec and wrapping the results in SM2PrivateKey and SM2PublicKey. It
 * extends KeyPairGenerator directly under the name SM2, so callers reach its initialize and
 * generateKeyPair overrides. Initialisation configures the engine and sets the initialised flag.
 * If that has not happened, generateKeyPair first initialises with the SM2 defaults and a new
 * SecureRandom.
 */
package cn.com.torbenia.security.jce.asymmetric.sm2;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cn.com.torbenia.security.jce.spec.ECParameterSpec;
import cn.com.torbenia.security.jce.spec.SM2PrivateKeySpec;
import cn.com.torbenia.security.jce.spec.SM2PublicKeySpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public class SM2KeyPairGeneratorSpi
    extends KeyPairGenerator {
    /**
     * Domain parameters and random source most recently given to the engine.
     */
    ECKeyGenerationParameters param;
    ECKeyPairGenerator engine = new ECKeyPairGenerator();
    SecureRandom random = new SecureRandom();
    /**
     * Set by the spec-based initialize, which the int overload also goes through; generateKeyPair
     * checks it.
     */
    boolean initialised = false;

    public SM2KeyPairGeneratorSpi() {
        super("SM2");
    }

    /**
     * The strength argument is ignored; every call uses the SM2 curve parameters.
     */
    public void initialize(int strength, SecureRandom random) {
        this.random = random;

        try {
            this.initialize(ECParameterSpec.SM2ParameterSpec, random);
        } catch (InvalidAlgorithmParameterException e) {
            // The checked parameter exception is rethrown unchecked, since this overload declares
            // none.
            throw new InvalidParameterException("initialize sm2 parameters failed.");
        }
    }

    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        // Only the cn.com.torbenia ECParameterSpec type or its subtypes pass; any other spec
        // leaves the generator's state unchanged.
        if (params instanceof ECParameterSpec) {
            this.param = this.createKeyGenParamsBC((ECParameterSpec)params, random);
            this.engine.init(this.param);
            this.initialised = true;
        } else {
            throw new InvalidAlgorithmParameterException("parameter object not a ECParameterSpec");
        }
    }

    public KeyPair generateKeyPair() {
        if (!this.initialised) {
            // 256 is passed but not used, since the int overload always selects the SM2 curve.
            this.initialize(256, new SecureRandom());
        }

        AsymmetricCipherKeyPair pair = this.engine.generateKeyPair();
        ECPublicKeyParameters pub = (ECPublicKeyParameters)pair.getPublic();
        ECPrivateKeyParameters priv = (ECPrivateKeyParameters)pair.getPrivate();

        try {
            SM2PrivateKey privateKey = new SM2PrivateKey(new SM2PrivateKeySpec(priv.getD()));
            SM2PublicKey publicKey = new SM2PublicKey(new SM2PublicKeySpec(pub.getQ()));
            return new KeyPair(publicKey, privateKey);
        } catch (InvalidKeyException e) {
            // If a key constructor fails, the caller gets null rather than an exception.
            return null;
        }
    }

    protected ECKeyGenerationParameters createKeyGenParamsBC(ECParameterSpec spec, SecureRandom random) {
        // Copies the curve, base point G, order N and cofactor H into Bouncy Castle domain
        // parameters.
        return new ECKeyGenerationParameters(new ECDomainParameters(spec.getCurve(), spec.getG(), spec.getN(), spec.getH()), random);
    }
}
