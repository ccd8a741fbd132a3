package cn.com.torbenia.bc.util;

/**
 * Byte array helpers of the GM providers; concatenation is Bouncy Castle's.
 */
public class Arrays
{
    /**
     * Returns exactly len bytes: surplus leading bytes are dropped, short input is left-padded
     * with zeros.
     */
    public static byte[] trimPreZeros(byte[] in, int len)
    {
        byte[] out = new byte[len];
        int n = Math.min(in.length, len);
        System.arraycopy(in, in.length - n, out, len - n, n);
        return out;
    }

    public static byte[] concatenate(byte[]... arrays)
    {
        return org.bouncycastle.util.Arrays.concatenate(arrays);
    }
}
