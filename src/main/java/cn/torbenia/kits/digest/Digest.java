/*
 * Declares a byte-fed hash: update takes input, doFinal writes the result at an offset, and reset
 * restarts.
 */
package cn.torbenia.kits.digest;

public interface Digest {
    String getAlgorithmName();
    int getDigestSize();
    void update(byte in);
    void update(byte[] in, int inOff, int len);
    int  doFinal(byte[] out, int outOff);
    void reset();
}
