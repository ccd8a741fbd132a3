/*
 * Derives and holds the 48-byte GMSSL master secret. It runs the GMSSL PRF over the premaster,
 * using the master secret label and the client random followed by the server random as the seed.
 * The public constructor and calculateMasterKey compute the key the same way. The factory goes
 * through the private empty constructor and sets the key field directly. The version getters
 * always report GMSSL11.
 */
package cn.com.torbenia.security.jsse.ssl;

import java.security.DigestException;
import java.security.ProviderException;

import javax.crypto.SecretKey;

/**
 * GMSSL master secret derived from the premaster secret and the hello randoms.
 */
class GmsslMasterSecretKey implements SecretKey {

    private byte[] key;

    
    private GmsslMasterSecretKey() {}

    public GmsslMasterSecretKey(byte[] preMaster, byte[] clientRandom, byte[] serverRandom) {
        try {
            // master secret: 48 bytes
            byte[] seed = GmsslPRFUtil.concat(clientRandom, serverRandom);
            // The order of the seed matters: the client random comes first and the server random
            // second.
            key = GmsslPRFUtil.doGmsslPRF(preMaster, GmsslPRFUtil.LABEL_MASTER_SECRET, seed, 48);
        } catch(DigestException e) {
            // A digest failure is rethrown unchecked as ProviderException.
            throw new ProviderException(e);
        }
    }

    @Override
    public String getAlgorithm() {
        return "GmsslMasterSecret";
    }

    @Override
    public String getFormat() {
        return "RAW";
    }

    @Override
    public byte[] getEncoded() {
        return key;
    }

    public int getMinorVersion() {
        return ProtocolVersion.GMSSL11.minor;
    }

    public int getMajorVersion() {
        return ProtocolVersion.GMSSL11.major;
    }

    public static GmsslMasterSecretKey calculateMasterKey(byte[] preMaster, byte[] clientRandom, byte[] serverRandom) {
        try {
            GmsslMasterSecretKey masterKey = new GmsslMasterSecretKey();
            // master secret: 48 bytes
            byte[] seed = GmsslPRFUtil.concat(clientRandom, serverRandom);
            masterKey.key = GmsslPRFUtil.doGmsslPRF(preMaster, GmsslPRFUtil.LABEL_MASTER_SECRET, seed, 48);
            return masterKey;
        } catch(DigestException e) {
            throw new ProviderException(e);
        }
    }
}
