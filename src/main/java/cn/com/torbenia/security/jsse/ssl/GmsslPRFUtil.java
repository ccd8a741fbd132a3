/*
 * Derives GM TLS key material with the TLS 1.2 P_hash construction over HMAC-SM3, keyed by the
 * secret; the master-secret label is kept here for callers.
 */
package cn.com.torbenia.security.jsse.ssl;

import java.nio.charset.StandardCharsets;
import java.security.DigestException;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

import cn.com.torbenia.bc.util.Arrays;

/**
 * The GM TLS PRF: the TLS 1.2 P_hash with HMAC-SM3.
 */
class GmsslPRFUtil
{
    static final byte[] LABEL_MASTER_SECRET = "master secret".getBytes(StandardCharsets.US_ASCII);

    static byte[] concat(byte[] a, byte[] b)
    {
        return Arrays.concatenate(a, b);
    }

    /**
     * P_SM3(secret, label + seed) cut to length bytes.
     */
    static byte[] doGmsslPRF(byte[] secret, byte[] label, byte[] seed, int length) throws DigestException
    {
        if (secret == null || label == null || seed == null || length < 0)
            throw new DigestException("invalid GM TLS PRF input");
        HMac hmac = new HMac(new SM3Digest());
        hmac.init(new KeyParameter(secret));
        byte[] labelSeed = concat(label, seed);
        byte[] out = new byte[length];
        // A(0) is label plus seed; each round computes A(i) = HMAC(A(i-1)) and then an output
        // block HMAC(A(i) + label + seed).
        byte[] a = labelSeed;
        byte[] block = new byte[hmac.getMacSize()];
        for (int off = 0; off < length; off += block.length) {
            hmac.update(a, 0, a.length);
            a = new byte[block.length];
            hmac.doFinal(a, 0);
            hmac.update(a, 0, a.length);
            hmac.update(labelSeed, 0, labelSeed.length);
            hmac.doFinal(block, 0);
            // The last block is cut short: with SM3's 32-byte output and a length of 48, the
            // second round copies only 16 bytes.
            System.arraycopy(block, 0, out, off, Math.min(block.length, length - off));
        }
        return out;
    }
}
