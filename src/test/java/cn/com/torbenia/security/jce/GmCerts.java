/*
 * Test helper that makes SM2 key pairs and SM3withSM2-signed X.509 v3 certificates, each through a
 * new TaGmJceProvider instance rather than a registered one. sm2KeyPair supplies the keys that
 * cert certifies: cert builds with Bouncy Castle and converts the result through that provider, so
 * the certificate object comes from the provider's own factory.
 */
package cn.com.torbenia.security.jce;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Test helper: SM2 key pairs and SM3withSM2 certificates made through Ta_GmJce. */
public class GmCerts
{
	/**
	 * Shared by every call and bumped once per certificate, so certificates made in one run get
	 * distinct serial numbers; starting from the clock also spreads them apart across runs.
	 */
	private static long serial = System.currentTimeMillis();

	public static KeyPair sm2KeyPair() throws Exception
	{
		return KeyPairGenerator.getInstance("SM2", new TaGmJceProvider()).generateKeyPair();
	}

	/** A certificate for subject's key signed by issuerKey; keyUsage 0 makes a CA. */
	public static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey issuerKey, int keyUsage)
			throws Exception
	{
		// Valid from one day (86400000 ms) before now to 365 days after, which still covers a
		// verifying clock that runs slightly behind.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=" + issuer),
				BigInteger.valueOf(serial++), new Date(System.currentTimeMillis() - 86400000L),
				new Date(System.currentTimeMillis() + 86400000L * 365), new X500Name("CN=" + subject), key);
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(keyUsage == 0));
		// keyUsage 0 yields keyCertSign and cRLSign together with the CA basic constraint set
		// above. Any other value is used as the bit mask as given, for example digitalSignature |
		// nonRepudiation for a sign certificate.
		b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage == 0 ? KeyUsage.keyCertSign | KeyUsage.cRLSign : keyUsage));
		return new JcaX509CertificateConverter().setProvider(new TaGmJceProvider()).getCertificate(
				b.build(new JcaContentSignerBuilder("SM3WITHSM2").setProvider(new TaGmJceProvider()).build(issuerKey)));
	}
}
