/*
 * Public provider class that passes its constructor arguments (none, a crypto Provider object, or
 * a provider name) straight to TassJSSE, and exposes the TassJSSE FIPS check as a synchronized
 * static.
 */
package cn.com.torbenia.security.jsse;

import cn.com.torbenia.security.jsse.ssl.TassJSSE;

import java.security.Provider;

public class TaGmJsseProvider extends TassJSSE {
    private static final long serialVersionUID = 3231825739635378733L;
    
    public TaGmJsseProvider() {
        super();
    }

    public TaGmJsseProvider(Provider cryptoProvider) {
        super(cryptoProvider);
    }

    public TaGmJsseProvider(String cryptoProvider) {
        super(cryptoProvider);
    }

    public static synchronized boolean isFIPS() {
        return TassJSSE.isFIPS();
    }
    
    public static synchronized void install() {
    }
}
