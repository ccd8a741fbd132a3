/*
 * Builds and parses the ClientKeyExchange for the ECC_GM key exchange under GMSSL11. The
 * client-side constructor makes a random 48-byte premaster whose first two bytes carry the
 * protocol version. It encrypts that premaster with SM2 under the public key from the server
 * certificate. The server-side constructor reads the ciphertext, which has a 16-bit length prefix,
 * and decrypts it with the server private key. Both sides end with the same preMaster, and send
 * writes only the ciphertext.
 */
package cn.com.torbenia.security.jsse.ssl;

import cn.com.torbenia.security.jce.asymmetric.sm2.SM2CipherCore;
import cn.com.torbenia.security.jce.asymmetric.sm2.SM2PrivateKey;
import cn.com.torbenia.security.jce.asymmetric.sm2.SM2PublicKey;

import java.io.IOException;
import java.io.PrintStream;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;

/**
 * ClientKeyExchange for ECC_GM key exchanges.
 * 
 * The message carries the SM2-encrypted premaster secret.
 * 
 */
final class ECC_GM_ClientKeyExchange extends HandshakeMessage {

    // protocol version being established using this ClientKeyExchange message
    private ProtocolVersion protocolVersion;

    // the 48 bytes of the Pre-Master Secret
    SecretKey preMaster; // premaster secret

    // the SM2-encrypted premaster secret
    private byte[] encrypted;

    /**
     * Create an ECC_GM ClientKeyExchange message from the public key contained in
     * the certificate.
     */
    ECC_GM_ClientKeyExchange(ProtocolVersion protocolVersion, SecureRandom generator, PublicKey publicKey)
            throws IOException {

        // The key algorithm and the version are both checked before any random bytes are drawn. A
        // non-SM2 key or a version other than GMSSL11 fails with SSLKeyException and builds no
        // message.
        if (publicKey.getAlgorithm().equals("SM2") == false) {
            throw new SSLKeyException("Public key not of type SM2");
        }
        if (protocolVersion.v != ProtocolVersion.GMSSL11.v) {
            throw new SSLKeyException("Protocol version not of type GMSSL11");
        }

        this.protocolVersion = protocolVersion;
        byte[] sm2PreMaster = new byte[48];
        // A null generator falls back to a new SecureRandom, and that same generator is then
        // passed to the SM2 encryption.
        if (generator == null) {
            generator = new SecureRandom();
        }
        generator.nextBytes(sm2PreMaster);
        // Overwriting the first two random bytes with the major and minor version puts the offered
        // version inside the secret. The remaining 46 bytes stay random.
        sm2PreMaster[0] = protocolVersion.major;
        sm2PreMaster[1] = protocolVersion.minor;
        preMaster = new GmsslPremasterSecretKey(sm2PreMaster);
        try {
            SM2CipherCore sm2CipherCore = new SM2CipherCore();
            if (!(publicKey instanceof ECPublicKey)) {
                throw new InvalidKeyException("Invalid sm2 public key.");
            }
            SM2PublicKey sm2PublicKey = new SM2PublicKey((ECPublicKey) publicKey);
            // Encrypts under the public key. The parsing constructor decrypts with the private
            // key.
            sm2CipherCore.engineInit(Cipher.ENCRYPT_MODE, sm2PublicKey, generator);
            encrypted = sm2CipherCore.engineDoFinal(sm2PreMaster, 0, sm2PreMaster.length);
        } catch (Exception e) {
            // Any failure here, including a key that is not an ECPublicKey, surfaces as
            // SSLKeyException with the original exception kept as the cause.
            throw (SSLKeyException) new SSLKeyException("SM2 premaster secret error").initCause(e);
        }
    }

    /*
     * Parse an ECC_GM ClientKeyExchange message from the input buffer.
     */
    ECC_GM_ClientKeyExchange(ProtocolVersion currentVersion, HandshakeInStream input, PrivateKey privateKey)
            throws IOException {

        if (privateKey.getAlgorithm().equals("SM2") == false) {
            throw new SSLKeyException("Private key not of type SM2");
        }
        if (currentVersion.v != ProtocolVersion.GMSSL11.v) {
            throw new SSLKeyException("Protocol version not of type GMSSL11");
        }

        this.protocolVersion = currentVersion;
        // getBytes16 reads a two-byte length and then that many bytes, which matches putBytes16 in
        // send.
        encrypted = input.getBytes16();
        byte[] clientPreMaster = null;

        try {
            SM2CipherCore sm2CipherCore = new SM2CipherCore();
            if (!(privateKey instanceof ECPrivateKey)) {
                throw new InvalidKeyException("Invalid sm2 private key.");
            }
            SM2PrivateKey sm2PrivateKey = new SM2PrivateKey((ECPrivateKey) privateKey);
            // Decrypts with the private key. The recovered bytes become the premaster as
            // they are.
            sm2CipherCore.engineInit(Cipher.DECRYPT_MODE, sm2PrivateKey, new SecureRandom());
            clientPreMaster = sm2CipherCore.engineDoFinal(encrypted, 0, encrypted.length);
            // The decrypted bytes become the premaster exactly as returned, with no check of their
            // length or version bytes at this point.
            preMaster = new GmsslPremasterSecretKey(clientPreMaster);
        } catch (Exception e) {
            if (debug != null && Debug.isOn("handshake")) {
                System.out.println("SM2 premaster secret decryption error:");
                e.printStackTrace(System.out);
            }
            // The caller gets one generic message with no cause attached. The underlying exception
            // is printed only when handshake debugging is on.
            throw new SSLProtocolException("Unable to process PreMasterSecret");
        }
    }

    @Override
    int messageType() {
        // 16 is the TLS handshake type number for client_key_exchange.
        return 16;
    }

    @Override
    int messageLength() {
        // The two extra bytes are the length prefix written by putBytes16, so a 100-byte
        // ciphertext gives a length of 102.
        return encrypted.length + 2;
    }

    @Override
    void send(HandshakeOutStream s) throws IOException {
        s.putBytes16(encrypted);
    }

    @Override
    void print(PrintStream s) throws IOException {
        s.println("*** ClientKeyExchange, ECC_GM PreMasterSecret, " + protocolVersion);
    }
}
