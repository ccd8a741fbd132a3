/*
 * Signs and verifies SM3withSM2 on one Bouncy Castle SM2Signer. Each init method turns a JCA key
 * into signer parameters through SM2KeyUtil, wraps them with the fixed user ID and sets the
 * direction. Update calls feed message bytes to the signer, and sign or verify finishes the
 * operation, so an init must come first. Algorithm parameters are refused, and the string-keyed
 * parameter calls throw.
 */
package cn.com.torbenia.security.jce.asymmetric.sm2;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.Strings;

import cn.com.torbenia.security.jce.asymmetric.ISignatureSpiCore;

/**
 * SM3withSM2 (GB/T 32918) with the default user ID 1234567812345678; signatures are DER
 * SEQUENCE{r, s}.
 */
public class SM2SignatureSpiCore implements ISignatureSpiCore
{
    /**
     * The same ID is used for signing and verifying, so a signature made with another ID will not
     * verify here.
     */
    private static final byte[] DEFAULT_USER_ID = Strings.toByteArray("1234567812345678");

    private final SM2Signer signer = new SM2Signer();

    public void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
    {
        signer.init(false, withId(SM2KeyUtil.toPublicParameters(publicKey)));
    }

    public void engineInitSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException
    {
        // Without a caller random, a fresh SecureRandom supplies the randomness of each signature.
        CipherParameters key = new ParametersWithRandom(SM2KeyUtil.toPrivateParameters(privateKey),
                random == null ? new SecureRandom() : random);
        signer.init(true, withId(key));
    }

    private static CipherParameters withId(CipherParameters key)
    {
        // The ID wrapper is the outer layer, around ParametersWithRandom when signing.
        return new ParametersWithID(key, DEFAULT_USER_ID);
    }

    public void engineUpdate(byte b) throws SignatureException
    {
        signer.update(b);
    }

    public void engineUpdate(byte[] data, int off, int len) throws SignatureException
    {
        signer.update(data, off, len);
    }

    public byte[] engineSign() throws SignatureException
    {
        try {
            return signer.generateSignature();
        } catch (CryptoException e) {
            // The signer's CryptoException is rethrown as the JCA SignatureException, with the
            // cause kept.
            throw new SignatureException("SM2 sign failed: " + e.getMessage(), e);
        }
    }

    public boolean engineVerify(byte[] signature) throws SignatureException
    {
        return signer.verifySignature(signature);
    }

    public void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException
    {
        throw new InvalidAlgorithmParameterException("SM3withSM2 takes no parameters");
    }

    public AlgorithmParameters engineGetParameters()
    {
        return null;
    }

    public void engineSetParameter(String param, Object value)
    {
        throw new UnsupportedOperationException("engineSetParameter unsupported");
    }

    public Object engineGetParameter(String param)
    {
        throw new UnsupportedOperationException("engineGetParameter unsupported");
    }
}
