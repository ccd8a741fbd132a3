/*
 * Turns encoded keys into SM2 key objects and back. X.509 SubjectPublicKeyInfo bytes and PKCS#8
 * PrivateKeyInfo bytes are parsed with Bouncy Castle and passed to one SM2KeyFactorySpi, and parse
 * or conversion failures surface as InvalidKeySpecException. engineGetKeySpec wraps the key's own
 * encoding in the requested spec class. engineTranslateKey re-parses a key from another provider
 * through the same generate methods.
 */
package cn.com.torbenia.security.jce.asymmetric.x509;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import cn.com.torbenia.security.jce.asymmetric.sm2.SM2KeyFactorySpi;

/**
 * Key factory for encoded keys: PKCS#8 private and X.509 public key info go to SM2KeyFactorySpi.
 */
public class X509KeyFactorySpi extends KeyFactorySpi
{
    private final SM2KeyFactorySpi sm2 = new SM2KeyFactorySpi();

    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException
    {
        if (!(keySpec instanceof X509EncodedKeySpec))
            throw new InvalidKeySpecException("invalid KeySpec: " + keySpec);
        try {
            return sm2.generatePublic(SubjectPublicKeyInfo.getInstance(((X509EncodedKeySpec) keySpec).getEncoded()));
        } catch (IOException | RuntimeException e) {
            throw new InvalidKeySpecException("invalid X.509 public key: " + e.getMessage(), e);
        }
    }

    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException
    {
        if (!(keySpec instanceof PKCS8EncodedKeySpec))
            throw new InvalidKeySpecException("invalid KeySpec: " + keySpec);
        try {
            return sm2.generatePrivate(PrivateKeyInfo.getInstance(((PKCS8EncodedKeySpec) keySpec).getEncoded()));
        } catch (IOException | RuntimeException e) {
            throw new InvalidKeySpecException("invalid PKCS#8 private key: " + e.getMessage(), e);
        }
    }

    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException
    {
        // isAssignableFrom lets a caller ask for a supertype such as KeySpec itself; the key's
        // type then decides whether the X.509 or the PKCS#8 encoding is returned.
        if (keySpec.isAssignableFrom(X509EncodedKeySpec.class) && key instanceof PublicKey)
            return keySpec.cast(new X509EncodedKeySpec(key.getEncoded()));
        if (keySpec.isAssignableFrom(PKCS8EncodedKeySpec.class) && key instanceof PrivateKey)
            return keySpec.cast(new PKCS8EncodedKeySpec(key.getEncoded()));
        throw new InvalidKeySpecException("invalid KeySpec: " + keySpec.getName());
    }

    protected Key engineTranslateKey(Key key) throws InvalidKeyException
    {
        try {
            if (key instanceof PublicKey)
                return engineGeneratePublic(new X509EncodedKeySpec(key.getEncoded()));
            // Any key that is not a PublicKey goes down the PKCS#8 path.
            return engineGeneratePrivate(new PKCS8EncodedKeySpec(key.getEncoded()));
        } catch (InvalidKeySpecException e) {
            // Rewrapped because translateKey reports failures as InvalidKeyException.
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }
}
