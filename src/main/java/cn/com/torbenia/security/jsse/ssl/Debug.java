package cn.com.torbenia.security.jsse.ssl;

import java.io.PrintStream;
import java.util.Locale;

import org.bouncycastle.util.encoders.Hex;

/**
 * Handshake debug output, switched on by the javax.net.debug property ("all" or the option name).
 */
class Debug
{
    static boolean isOn(String option)
    {
        String debug = System.getProperty("javax.net.debug", "").toLowerCase(Locale.ROOT);
        return debug.contains("all") || debug.contains(option.toLowerCase(Locale.ROOT));
    }

    static void println(PrintStream s, String message, byte[] data)
    {
        s.println(message + (data == null ? " null" : " " + Hex.toHexString(data)));
    }
}
