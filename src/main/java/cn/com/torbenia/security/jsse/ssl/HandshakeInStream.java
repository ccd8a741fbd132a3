/*
 * Reads handshake fields as unsigned big-endian integers and as byte vectors prefixed with a one-
 * or two-byte length.
 */
package cn.com.torbenia.security.jsse.ssl;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads handshake fields: big-endian integers and length-prefixed byte vectors.
 */
class HandshakeInStream
{
    private final DataInputStream in;

    HandshakeInStream(InputStream in)
    {
        this.in = new DataInputStream(in);
    }

    int getInt8() throws IOException
    {
        return in.readUnsignedByte();
    }

    int getInt16() throws IOException
    {
        return in.readUnsignedShort();
    }

    byte[] getBytes8() throws IOException
    {
        return getBytes(getInt8());
    }

    byte[] getBytes16() throws IOException
    {
        return getBytes(getInt16());
    }

    private byte[] getBytes(int len) throws IOException
    {
        byte[] b = new byte[len];
        // readFully blocks until the whole vector has arrived and throws EOFException if the
        // stream ends first; a zero length gives an empty array.
        in.readFully(b);
        return b;
    }
}
