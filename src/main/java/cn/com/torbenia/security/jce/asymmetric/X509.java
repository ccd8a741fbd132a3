/*
 * Registers a certificate factory and a key factory, each under the name TassX509. TX509, X.509
 * and X509 are added as aliases of each. Requests addressed to this provider under any of the four
 * names therefore reach the same two implementation classes.
 */
package cn.com.torbenia.security.jce.asymmetric;

import cn.com.torbenia.security.jce.asymmetric.x509.X509CertificateFactorySpi;
import cn.com.torbenia.security.jce.asymmetric.x509.X509KeyFactorySpi;
import org.bouncycastle.jcajce.provider.config.ConfigurableProvider;
import org.bouncycastle.jcajce.provider.util.AsymmetricAlgorithmProvider;

public class X509
{
    public static class Mappings
        extends AsymmetricAlgorithmProvider
    {
        public void configure(ConfigurableProvider provider)
        {
            // 证书工厂
            provider.addAlgorithm("CertificateFactory."+"TassX509", X509CertificateFactorySpi.class.getName());
            // 别名：便于通过 TX509、X.509、X509 获取本证书工厂
            provider.addAlgorithm("Alg.Alias.CertificateFactory.TX509", "TassX509");
            // Aliasing the standard name X.509 means a CertificateFactory request for X.509 made
            // to this provider returns this factory.
            provider.addAlgorithm("Alg.Alias.CertificateFactory.X.509", "TassX509");
            provider.addAlgorithm("Alg.Alias.CertificateFactory.X509", "TassX509");

            // 秘钥工厂
            provider.addAlgorithm("KeyFactory.TassX509", X509KeyFactorySpi.class.getName());
            // The key factory gets the same three aliases as the certificate factory.
            provider.addAlgorithm("Alg.Alias.KeyFactory.TX509", "TassX509");
            provider.addAlgorithm("Alg.Alias.KeyFactory.X.509", "TassX509");
            provider.addAlgorithm("Alg.Alias.KeyFactory.X509", "TassX509");
        }
    }


}
