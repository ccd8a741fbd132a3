package cn.com.torbenia.security.jsse.ssl;

import java.security.Provider;
import java.security.Security;

import org.openeuler.BGMJCEProvider;
import org.openeuler.BGMJSSEProvider;

/**
 * The GM JSSE provider Ta_GmJsse. GM TLS (GMSSLv1.1, GM/T 0024) and its X509 key manager are
 * handed on to bgmprovider, whose JCE part is installed ahead of SunEC and whose JSSE part is
 * added after the JDK's own providers, so the JDK defaults stay as they are.
 */
public class TassJSSE extends Provider
{
    private static final long serialVersionUID = 1L;

    public TassJSSE()
    {
        super("Ta_GmJsse", "1.0", "Ta_GmJsse provider (GMSSLv1.1 through bgmprovider)");
        installGmProviders();
        put("SSLContext.GMSSLv1.1", "org.openeuler.sun.security.ssl.SSLContextImpl$GMTLSContext");
        put("KeyManagerFactory.TX509", "org.openeuler.sun.security.ssl.KeyManagerFactoryImpl$X509");
    }

    /**
     * The crypto provider is not used: the GM algorithms come from bgmprovider.
     */
    public TassJSSE(Provider cryptoProvider)
    {
        this();
    }

    public TassJSSE(String cryptoProvider)
    {
        this();
    }

    public static synchronized boolean isFIPS()
    {
        return false;
    }

    private static synchronized void installGmProviders()
    {
        if (Security.getProvider("BGMJCEProvider") == null) {
            Provider[] providers = Security.getProviders();
            int sunEc = providers.length;
            for (int i = 0; i < providers.length; i++) {
                if (providers[i].getName().equals("SunEC")) {
                    sunEc = i;
                    break;
                }
            }
            Security.insertProviderAt(new BGMJCEProvider(), sunEc + 1);
        }
        if (Security.getProvider("BGMJSSEProvider") == null)
            Security.addProvider(new BGMJSSEProvider());
    }
}
