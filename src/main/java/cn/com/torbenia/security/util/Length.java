package cn.com.torbenia.security.util;

/**
 * Implemented by types that report their length as an int.
 */
public interface
Length
{
    // Return actual length.
    public int length();
}
