/*
 * Supplies the handshake's key pair generators from a new Ta_GmJce provider instance on each call,
 * without registering it with Security.
 */
package cn.com.torbenia.security.jsse.ssl;

import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

import cn.com.torbenia.security.jce.TaGmJceProvider;

/**
 * JCE services of the GM handshake, from Ta_GmJce.
 */
final class JsseJce
{
    static KeyPairGenerator getKeyPairGenerator(String algorithm) throws NoSuchAlgorithmException
    {
        return KeyPairGenerator.getInstance(algorithm, new TaGmJceProvider());
    }
}
