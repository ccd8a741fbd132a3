package cn.com.torbenia.security.jsse.ssl;

import java.io.IOException;
import java.io.PrintStream;

/**
 * A GM TLS handshake message: its type, body length, wire form and debug print.
 */
abstract class HandshakeMessage
{
    /** Null unless javax.net.debug names ssl or all. */
    static final Debug debug = Debug.isOn("ssl") ? new Debug() : null;

    abstract int messageType();

    abstract int messageLength();

    abstract void send(HandshakeOutStream s) throws IOException;

    abstract void print(PrintStream p) throws IOException;
}
