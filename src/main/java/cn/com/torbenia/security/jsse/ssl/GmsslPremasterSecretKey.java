/*
 * Wraps premaster bytes as a SecretKey named GmsslPremasterSecret in RAW format. It stores the
 * array it is given and returns that same array reference from getEncoded.
 */
package cn.com.torbenia.security.jsse.ssl;

import javax.crypto.SecretKey;

/**
 * GMSSL premaster secret holding the raw bytes.
 */
class GmsslPremasterSecretKey implements SecretKey {

    private byte[] preMaster;

    public GmsslPremasterSecretKey(byte[] encoded) {
        this.preMaster = encoded;
    }

    @Override
    public String getAlgorithm() {
        return "GmsslPremasterSecret";
    }

    @Override
    public String getFormat() {
        return "RAW";
    }

    @Override
    public byte[] getEncoded() {
        return preMaster;
    }

}
