/*
 * Writes handshake fields as big-endian integers and as byte vectors prefixed with a one- or
 * two-byte length.
 */
package cn.com.torbenia.security.jsse.ssl;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes handshake fields: big-endian integers and length-prefixed byte vectors.
 */
class HandshakeOutStream
{
    private final DataOutputStream out;

    HandshakeOutStream(OutputStream out)
    {
        this.out = new DataOutputStream(out);
    }

    void putInt8(int i) throws IOException
    {
        out.writeByte(i);
    }

    void putInt16(int i) throws IOException
    {
        out.writeShort(i);
    }

    void putBytes8(byte[] b) throws IOException
    {
        // Callers must keep b under 256 bytes: writeByte keeps only the low 8 bits, so a 256-byte
        // vector would get the prefix 0.
        putInt8(b.length);
        out.write(b);
    }

    void putBytes16(byte[] b) throws IOException
    {
        putInt16(b.length);
        out.write(b);
    }
}
