/*
 * Declares the engine operations of a JCA SignatureSpi as a plain interface: initialise for
 * signing or verifying, feed data, then produce or check a signature, plus getting and setting
 * algorithm parameters. The SignatureSpi contract sets the call order: an init method first, then
 * any number of updates, then one sign or verify. Each throws the same checked exceptions as the
 * matching SignatureSpi method.
 */
package cn.com.torbenia.security.jce.asymmetric;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

public interface ISignatureSpiCore
{
    void engineInitVerify(PublicKey publicKey) throws InvalidKeyException;

    void engineInitSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException;

    void engineUpdate(byte b) throws SignatureException;

    /**
     * Feeds len bytes of data starting at off into the running signature or verification.
     */
    void engineUpdate(byte[] data, int off, int len) throws SignatureException;

    byte[] engineSign() throws SignatureException;

    boolean engineVerify(byte[] signature) throws SignatureException;

    void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException;

    AlgorithmParameters engineGetParameters();

    /**
     * Declares no checked exception, unlike the AlgorithmParameterSpec overload above.
     */
    void engineSetParameter(String param, Object value);

    Object engineGetParameter(String param);
}
