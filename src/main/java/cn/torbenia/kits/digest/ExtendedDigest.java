package cn.torbenia.kits.digest;

/**
 * interface that a message digest conforming to extending a digest interface.
 */
public interface ExtendedDigest extends Digest{
    /**
     * Size in bytes of the internal block the digest compresses.
     */
    int getByteLength();
}
