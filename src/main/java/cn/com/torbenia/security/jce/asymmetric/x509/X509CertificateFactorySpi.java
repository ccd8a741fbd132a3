package cn.com.torbenia.security.jce.asymmetric.x509;

import org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory;

/**
 * X.509 certificate factory of Ta_GmJce: Bouncy Castle's, which parses SM2 certificates.
 */
public class X509CertificateFactorySpi extends CertificateFactory
{
}
