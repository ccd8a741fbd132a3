/*
 * Carries the client's temporary SM2 public key for ECDHE_SM4_SM3. The sending constructor encodes
 * the key's point and sets curve id 0. The parsing constructor reads a curve type byte that must
 * be 3, then a 16-bit curve id, then a point with an 8-bit length prefix. It rebuilds the peer key
 * from that point, so only parsed messages return a non-null getOtherTempPublicKey.
 */
package cn.com.torbenia.security.jsse.ssl;

import cn.com.torbenia.security.jce.asymmetric.sm2.SM2KeyUtil;
import cn.com.torbenia.security.jce.asymmetric.sm2.SM2PublicKey;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;

/**
 * ClientKeyExchange
 */
final class ECDHE_GM_ClientKeyExchange extends HandshakeMessage {

    // constant for this ClientKeyExchange
    private static final int CURVE_NAMED_CURVE = 0x03;

    // id of the named curve that we want to use
    private int curveId;

    // the encoded EC point of the temporary public key
    private final byte[] pointBytes;

    // public key of the peer
    private SM2PublicKey otherTempPublicKey;

    /**
     * Create an ClientKeyExchange message.
     * 
     * 临时SM2的公钥。
     */
    public ECDHE_GM_ClientKeyExchange(PublicKey publicKey) throws GeneralSecurityException {
        curveId = 0;
        // Only EC public keys are accepted. The point is taken from the key's W coordinate pair.
        if (publicKey instanceof ECPublicKey) {
            SM2PublicKey sm2PublicKey = new SM2PublicKey((ECPublicKey) publicKey);
            pointBytes = SM2KeyUtil.encodeECPoint(sm2PublicKey.getW());
        } else {
            throw new GeneralSecurityException("ECDHE_SM4_SM3 clientKeyExchange pass the SM2PublickKey.");
        }
    }

    /*
     * Parse an ClientKeyExchange message from the input buffer.
     */
    ECDHE_GM_ClientKeyExchange(HandshakeInStream input) throws IOException {
        int curveType = input.getInt8();
        if (curveType != CURVE_NAMED_CURVE) {
            throw new IOException("Invalid ECDHE_SM4_SM3 clientKeyExchange.");
        }
        curveId = input.getInt16();
        pointBytes = input.getBytes8();
        otherTempPublicKey = SM2KeyUtil.parserSm2PublicKey(pointBytes);
    }

    public SM2PublicKey getOtherTempPublicKey() {
        return otherTempPublicKey;
    }

    @Override
    int messageType() {
        return 16;
    }

    @Override
    int messageLength() {
        // The length is one curve-type byte, two curve-id bytes and one length byte, followed by
        // the point, so a 65-byte point gives 69.
        return 4 + pointBytes.length;
    }

    @Override
    void send(HandshakeOutStream s) throws IOException {
        s.putInt8(CURVE_NAMED_CURVE);
        s.putInt16(curveId);
        s.putBytes8(pointBytes);
    }

    @Override
    void print(PrintStream s) throws IOException {
        s.println("*** ECDHE_GM_ClientKeyExchange");

        if (debug != null && Debug.isOn("verbose")) {
            Debug.println(s, "ECDHE point bytes :", pointBytes);
        }
    }
}
