/*
 * Holds the temporary SM2 key pair for an ECDHE_SM4_SM3 handshake and computes the premaster with
 * the Bouncy Castle SM2 key exchange. Each instance generates its own temporary pair when it is
 * constructed. The peer's temporary public key comes either from the constructor or from
 * setOtherTempPublicKey. getAgreedSecret combines four keys: our static and temporary private
 * keys, and the peer's static and temporary public keys. The peer temporary key must therefore be
 * set before that call. The conversion helpers turn JCA EC keys into SM2 key objects and then into
 * Bouncy Castle parameter objects.
 */
package cn.com.torbenia.security.jsse.ssl;

import org.bouncycastle.crypto.agreement.SM2KeyExchange;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.SM2KeyExchangePrivateParameters;
import org.bouncycastle.crypto.params.SM2KeyExchangePublicParameters;
import org.bouncycastle.util.encoders.Hex;
import cn.com.torbenia.security.jce.asymmetric.sm2.SM2PrivateKey;
import cn.com.torbenia.security.jce.asymmetric.sm2.SM2PublicKey;
import cn.com.torbenia.security.jce.spec.ECParameterSpec;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * SM2 key exchange helper for ECDHE_SM4_SM3.
 */
final class ECDHE_GMCrypt {

    // our private key
    private SM2PrivateKey tempPrivateKey;

    // our public key
    private SM2PublicKey tempPublicKey;
    // public key of the peer
    private SM2PublicKey otherTempPublicKey;

    ECDHE_GMCrypt() {
        initSelfKeyPair();
    }

    /**
     * the public key of the remote peer.
     */
    ECDHE_GMCrypt(PublicKey otherTempPublicKey) throws GeneralSecurityException {
        // Our own pair is generated first. A peer key that is not an ECPublicKey then throws
        // GeneralSecurityException.
        initSelfKeyPair();
        this.otherTempPublicKey = convertPublicKey(otherTempPublicKey);
    }

    /**
     * Each call replaces both temporary keys. The casts rely on the SM2 generator returning SM2
     * key classes, and any generator failure becomes an unchecked RuntimeException.
     */
    void initSelfKeyPair() {
        try {
            // 产生SM2的密钥对。
            KeyPairGenerator kpg = JsseJce.getKeyPairGenerator("SM2");
            KeyPair kp = kpg.generateKeyPair();
            tempPrivateKey = (SM2PrivateKey) kp.getPrivate();
            tempPublicKey = (SM2PublicKey) kp.getPublic();
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Could not generate SM2 keypair", e);
        }
    }

    /**
     * initiator tells the exchange which side of the handshake we are on, so the two peers pass
     * opposite values to arrive at the same key.
     */
    SecretKey getAgreedSecret(PrivateKey selfPrivKey, PublicKey otherPubkey, boolean initiator) throws IOException {
        try {
            SM2KeyExchange sm2KeyExchange = new SM2KeyExchange();
            ECPrivateKeyParameters staticPrivKeyParas = convertToPrivateKeyParameters(selfPrivKey);
            ECPrivateKeyParameters tempPrivkeyParas = convertToPrivateKeyParameters(tempPrivateKey);
            // The same fixed user ID is attached to our private parameters and to the peer's
            // public parameters, so both peers must use identical ID bytes.
            byte[] defaultUserId = Hex.decode("31323334353637383132333435363738");
            SM2KeyExchangePrivateParameters sm2KeyExchangePrivateParameters = new SM2KeyExchangePrivateParameters(initiator, staticPrivKeyParas, tempPrivkeyParas);
            ParametersWithID parametersWithID = new ParametersWithID(sm2KeyExchangePrivateParameters, defaultUserId);
            sm2KeyExchange.init(parametersWithID);
            
            ECPublicKeyParameters otherStaticPubkeyParas = convertToPublicKeyParameters(otherPubkey);
            ECPublicKeyParameters otherTempPubkeyParas   = convertToPublicKeyParameters(otherTempPublicKey);
            SM2KeyExchangePublicParameters sm2KeyExchangePublicParameters = new SM2KeyExchangePublicParameters(otherStaticPubkeyParas, otherTempPubkeyParas);
            ParametersWithID sm2PubParametersWithID = new ParametersWithID(sm2KeyExchangePublicParameters, defaultUserId);
            // Asking for 384 bits yields a 48-byte premaster, the same size as the ECC_GM
            // premaster.
            byte[] preMaster = sm2KeyExchange.calculateKey(384, sm2PubParametersWithID);
            return new SecretKeySpec(preMaster, "GmSslPremasterSecret");
        } catch (Exception e) {
            // Every failure is reported as IOException with the cause kept. This includes a peer
            // temporary key that was never set, since a null key fails the type check in
            // convertPublicKey.
            throw new IOException("Generate ECDHE_SM4_SM3 premaster failed.", e);
        }
    }

    /**
     * The Bouncy Castle domain parameters are rebuilt from the key's curve, generator, order,
     * cofactor and seed, so the key stays on the curve it was made with.
     */
    private ECPrivateKeyParameters convertToPrivateKeyParameters(PrivateKey privateKey) throws GeneralSecurityException {
        SM2PrivateKey privKey = convertPrivateKey(privateKey);
        ECParameterSpec domainSpec = privKey.getParameters();
        return new ECPrivateKeyParameters(privKey.getD(),
                new ECDomainParameters(domainSpec.getCurve(), domainSpec.getG(), domainSpec.getN(), domainSpec.getH(), domainSpec.getSeed()));
    }
    private ECPublicKeyParameters convertToPublicKeyParameters(PublicKey publicKey) throws GeneralSecurityException {
        SM2PublicKey pubKey = convertPublicKey(publicKey);
        ECParameterSpec domainSpec = pubKey.getParameters();
        return new ECPublicKeyParameters(pubKey.getQ(),
                new ECDomainParameters(domainSpec.getCurve(), domainSpec.getG(), domainSpec.getN(), domainSpec.getH(), domainSpec.getSeed()));
    }

    /**
     * Any ECPrivateKey is accepted and rewrapped as an SM2PrivateKey, and any other key type
     * fails.
     */
    private SM2PrivateKey convertPrivateKey(PrivateKey privateKey) throws GeneralSecurityException {
        if (privateKey instanceof ECPrivateKey) {
            return new SM2PrivateKey((ECPrivateKey) privateKey);
        }
        throw new GeneralSecurityException("privateKey is not an instance of SM2PrivateKey.");
    }

    private SM2PublicKey convertPublicKey(PublicKey publicKey) throws GeneralSecurityException {
        if (publicKey instanceof ECPublicKey) {
            return new SM2PublicKey((ECPublicKey) publicKey);
        }
        throw new GeneralSecurityException("publicKey is not an instance of SM2PublicKey.");
    }

    public SM2PublicKey getTempPublicKey() {
        return tempPublicKey;
    }

    public SM2PublicKey getOtherTempPublicKey() {
        return otherTempPublicKey;
    }

    public void setOtherTempPublicKey(SM2PublicKey otherTempPublicKey) {
        this.otherTempPublicKey = otherTempPublicKey;
    }
}
