/*
 * Declares one method that returns a digest's state encoded as bytes.
 */
package cn.torbenia.kits.digest;

public interface EncodableDigest {
    byte [] getEncodedState();
}
