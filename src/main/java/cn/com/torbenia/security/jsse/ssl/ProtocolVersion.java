/*
 * Describes a GM TLS version: the 16-bit wire value is split into major and minor bytes, so 0x0101
 * gives 1 and 1, and a display name is kept alongside.
 */
package cn.com.torbenia.security.jsse.ssl;

/**
 * A GM TLS protocol version.
 */
final class ProtocolVersion
{
    static final ProtocolVersion GMSSL11 = new ProtocolVersion(0x0101, "GMSSLv1.1");

    final int v;

    final byte major;

    final byte minor;

    private final String name;

    private ProtocolVersion(int v, String name)
    {
        this.v = v;
        this.major = (byte) (v >>> 8);
        this.minor = (byte) v;
        this.name = name;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
