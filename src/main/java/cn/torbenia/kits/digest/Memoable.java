/*
 * Declares copying an object's state out and restoring it from another instance.
 */
package cn.torbenia.kits.digest;

public interface Memoable {
    Memoable copy();
    void reset(Memoable other);
}
