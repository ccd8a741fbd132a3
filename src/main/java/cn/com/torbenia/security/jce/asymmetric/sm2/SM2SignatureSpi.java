/*
 * A JCA SignatureSpi that forwards initialisation, updates, signing, verification and
 * AlgorithmParameterSpec settings to one SM2SignatureSpiCore per instance. Signing init also hands
 * over the inherited appRandom. The string-keyed parameter methods throw, and engineGetParameters
 * reports none.
 */
package cn.com.torbenia.security.jce.asymmetric.sm2;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

/**
 * SM2 sign and verify
 */
public class SM2SignatureSpi extends SignatureSpi {
    /**
     * Each SPI instance owns its core, so the state between init, update and sign or verify lives
     * there.
     */
    private SM2SignatureSpiCore signSpiCore = new SM2SignatureSpiCore();

    protected void engineInitVerify(PublicKey publicKey)
            throws InvalidKeyException {
        signSpiCore.engineInitVerify(publicKey);
    }

    protected void engineInitSign(PrivateKey privateKey)
            throws InvalidKeyException {
        // appRandom is the SecureRandom passed to Signature.initSign(key, random), or null when
        // none was given.
        signSpiCore.engineInitSign(privateKey,this.appRandom);
    }

    protected void engineUpdate(byte b)
            throws SignatureException {
        signSpiCore.engineUpdate(b);
    }

    protected void engineUpdate(byte[] bytes, int off, int len)
            throws SignatureException {
        signSpiCore.engineUpdate(bytes,off,len);
    }

    protected byte[] engineSign() throws SignatureException {
        return signSpiCore.engineSign();
    }

    protected boolean engineVerify(byte[] bytes) throws SignatureException {
       return signSpiCore.engineVerify(bytes);
    }

    protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        signSpiCore.engineSetParameter(params);
    }

    protected AlgorithmParameters engineGetParameters() {
        // This returns null even after engineSetParameter, so callers cannot read the settings
        // back.
        return null;
    }

    /**
     * Not supported; use {@link #engineSetParameter(AlgorithmParameterSpec)} instead.
     * @param param
     * @param value
     */
    protected void engineSetParameter(String param, Object value) {
        throw new UnsupportedOperationException("engineSetParameter unsupported");
    }

    /**
     * Not supported; use {@link #engineGetParameters()} instead.
     * @param param
     * @return
     */
    protected Object engineGetParameter(String param) {
        throw new UnsupportedOperationException("engineGetParameter unsupported");
    }
}
