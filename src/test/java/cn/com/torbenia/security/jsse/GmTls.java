package cn.com.torbenia.security.jsse;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.openeuler.BGMJSSEProvider;

import cn.com.torbenia.security.jce.GmCerts;
import cn.com.torbenia.security.jce.TaGmJceProvider;

/**
 * Test helper: an SM2 CA, sign and encryption certificates, PFX stores, and a GM TLS server socket
 * through bgmprovider.
 */
public class GmTls
{
	public final KeyPair caKeys;
	public final X509Certificate ca;

	public GmTls() throws Exception
	{
		new TaGmJsseProvider();
		caKeys = GmCerts.sm2KeyPair();
		ca = GmCerts.cert("gm ca", caKeys.getPublic(), "gm ca", caKeys.getPrivate(), 0);
	}

	/** A TPKCS12 store with one key entry: a sign or encryption key certified by the CA. */
	public KeyStore pfx(String name, boolean sign, char[] pwd) throws Exception
	{
		KeyPair kp = GmCerts.sm2KeyPair();
		int usage = sign ? KeyUsage.digitalSignature | KeyUsage.nonRepudiation
				: KeyUsage.keyEncipherment | KeyUsage.dataEncipherment | KeyUsage.keyAgreement;
		KeyStore ks = KeyStore.getInstance("TPKCS12", new TaGmJceProvider());
		ks.load(null, null);
		ks.setKeyEntry(name, kp.getPrivate(), pwd, new Certificate[] { GmCerts.cert(name, kp.getPublic(), "gm ca", caKeys.getPrivate(), usage), ca });
		return ks;
	}

	public static byte[] bytes(KeyStore ks, char[] pwd) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, pwd);
		return out.toByteArray();
	}

	/** A TPKCS12 store holding a sign and an encryption entry, stored and loaded again. */
	public KeyStore signAndEnc(char[] pwd) throws Exception
	{
		KeyStore ks = KeyStore.getInstance("TPKCS12", new TaGmJceProvider());
		ks.load(null, null);
		for (KeyStore part : new KeyStore[] { pfx("sign", true, pwd), pfx("enc", false, pwd) }) {
			String alias = part.aliases().nextElement();
			ks.setKeyEntry(alias, part.getKey(alias, pwd), null, part.getCertificateChain(alias));
		}
		KeyStore loaded = KeyStore.getInstance("TPKCS12", new TaGmJceProvider());
		loaded.load(new java.io.ByteArrayInputStream(bytes(ks, pwd)), pwd);
		return loaded;
	}

	public TrustManagerFactory trust() throws Exception
	{
		KeyStore ts = KeyStore.getInstance("PKCS12");
		ts.load(null, null);
		ts.setCertificateEntry("ca", ca);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", new BGMJSSEProvider());
		tmf.init(ts);
		return tmf;
	}

	/** A GM TLS server socket on a loopback port through bgmprovider, with sign and encryption certificates. */
	public SSLServerSocket serverSocket(boolean needClientAuth) throws Exception
	{
		char[] pwd = "server".toCharArray();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("NewSunX509", new BGMJSSEProvider());
		kmf.init(signAndEnc(pwd), pwd);
		SSLContext ctx = SSLContext.getInstance("GMTLS", new BGMJSSEProvider());
		ctx.init(kmf.getKeyManagers(), trust().getTrustManagers(), null);
		SSLServerSocket ss = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 50,
				java.net.InetAddress.getLoopbackAddress());
		ss.setNeedClientAuth(needClientAuth);
		return ss;
	}
}
