/*
 * Declares a byte encoder that writes to an OutputStream. Encode and decode take a slice of an
 * array given by offset and length, and decode also accepts a String; each returns an int.
 */
package cn.torbenia.kits.encoders;

import java.io.IOException;
import java.io.OutputStream;

/**
 * an Encoder class for encoding and decoding bytes into streams.
 */
public interface Encoder{
    int encode(
            byte[]  data,
            int     off,
            int     length,
            OutputStream out)
            throws IOException;

    int decode(
            byte[]  data,
            int     off,
            int     length,
            OutputStream out)
            throws IOException;

    int decode(String data, OutputStream out) throws IOException;
}
