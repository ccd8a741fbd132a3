/*
 * Connects Communication to StandInHsm servers behind TLS, HTTPS and GM TLS server sockets, and
 * checks that each connection passes the heartbeat, reads the serial and completes one swap.
 * Helper methods write keystores, PEM certificates and CRLs into a temporary folder and build JDK
 * TLSv1.2 server sockets that accept any client chain. The tests show which [TLS] settings decide
 * trust: a rootCert with an optional CRL, the keystore's own certificates when rootCert is absent,
 * or the JVM default trust store when neither is set. They also cover client authentication for
 * the DOUBLE protocols.
 */
package cn.torbenia.net;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import cn.com.torbenia.security.jce.GmCerts;
import cn.com.torbenia.security.jce.TaGmJceProvider;
import cn.com.torbenia.security.jsse.GmTls;
import cn.torbenia.configuration.Configuration;
import cn.torbenia.exceptions.TAException;
import standin.StandInHsm;

public class SecureTransportTest extends StandInTestBase
{
	/**
	 * The same password protects every keystore file and key entry, and most cases also pass it as
	 * the Communication password.
	 */
	private static final char[] PWD = "store-pass".toCharArray();
	private final File dir;

	public SecureTransportTest() throws Exception
	{
		dir = Files.createTempDirectory("tls").toFile();
		dir.deleteOnExit();
	}

	private StandInHsm standIn(SSLServerSocket server)
	{
		return keep(new StandInHsm(server, "TLS-HSM"));
	}

	/** Connects with the configuration, checks the serial read after the heartbeat and one swap. */
	private void swapsOver(String protocol, String tls, String password, StandInHsm h) throws Exception
	{
		String conf = "[HOST1]\nhsmModel = demo\nhost = 127.0.0.1\nport = " + h.getPort() + "\nlinkNum = 2\ntimeout = 3\n"
				+ "socketProtocol = " + protocol + "\n[TLS]\n" + tls;
		// A null password selects the two-argument constructor; the refused HTTPS-DOUBLE case
		// below relies on this to show that a keystore needs its password.
		comm = password == null ? new Communication("demo", Configuration.getInstance(conf))
				: new Communication("demo", Configuration.getInstance(conf), password);
		assertTrue(comm.getHsms()[0].isHealthy());
		// The serial comes back as TLS-HSM only if it was read over the secure channel during
		// startup.
		assertEquals("TLS-HSM", comm.getDeviceSerial()[0]);
		assertEquals("00A0secure", new String(comm.buffSwap("A0secure".getBytes())));
	}

	private File file(String name, byte[] data) throws Exception
	{
		File f = new File(dir, name);
		Files.write(f.toPath(), data);
		f.deleteOnExit();
		return f;
	}

	private File store(String name, KeyStore ks) throws Exception
	{
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			ks.store(out, PWD);
		}
		f.deleteOnExit();
		return f;
	}

	private static KeyStore keyEntry(String type, KeyPair kp, Certificate... chain) throws Exception
	{
		KeyStore ks = KeyStore.getInstance(type);
		// Loading with null input creates an empty keystore ready for the key entry.
		ks.load(null, null);
		ks.setKeyEntry("key", kp.getPrivate(), PWD, chain);
		return ks;
	}

	private static KeyPair ec() throws Exception
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "SunEC");
		g.initialize(256);
		return g.generateKeyPair();
	}

	/** A self-signed SHA256withECDSA certificate, which the JDK's own checks accept. */
	private static X509Certificate selfSigned(String cn, KeyPair kp) throws Exception
	{
		X500Name name = new X500Name("CN=" + cn);
		// The serial comes from nanoTime so certificates made in one run differ, and the validity
		// spans one day on either side of now.
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.nanoTime()),
				new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L), name, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())));
	}

	/**
	 * Accepts every chain, so these server sockets never reject a client certificate for lack of
	 * trust; setNeedClientAuth alone decides whether one is demanded.
	 */
	private static final TrustManager TRUST_ALL = new X509TrustManager()
	{
		public void checkClientTrusted(X509Certificate[] chain, String authType)
		{
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType)
		{
		}

		public X509Certificate[] getAcceptedIssuers()
		{
			return new X509Certificate[0];
		}
	};

	/** A JDK TLSv1.2 server socket presenting the certificate given. */
	private static SSLServerSocket tlsServer(X509Certificate cert, KeyPair server, boolean needClientAuth) throws Exception
	{
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keyEntry("PKCS12", server, cert), PWD);
		SSLContext ctx = SSLContext.getInstance("TLSv1.2");
		ctx.init(kmf.getKeyManagers(), new TrustManager[] { TRUST_ALL }, null);
		// Port 0 takes a free port on the loopback address, with a backlog of 50.
		SSLServerSocket ss = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 50,
				java.net.InetAddress.getLoopbackAddress());
		ss.setNeedClientAuth(needClientAuth);
		return ss;
	}

	private static String pem(X509Certificate... certs) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for (X509Certificate c : certs)
			sb.append("-----BEGIN CERTIFICATE-----\n").append(java.util.Base64.getMimeEncoder().encodeToString(c.getEncoded()))
					.append("\n-----END CERTIFICATE-----\n");
		return sb.toString();
	}

	@Test
	public void tlsChecksTheServerChainAgainstRootCertAndCrl() throws Exception
	{
		// The CA key is SM2 while the server and client keys are EC, so the server chain mixes
		// algorithms.
		KeyPair ca = GmCerts.sm2KeyPair(), server = ec(), client = ec();
		X509Certificate caCert = GmCerts.cert("tls ca", ca.getPublic(), "tls ca", ca.getPrivate(), 0);
		X509Certificate serverCert = GmCerts.cert("127.0.0.1", server.getPublic(), "tls ca", ca.getPrivate(), KeyUsage.digitalSignature);
		String keystore = "keystorefile = " + store("client.jks", keyEntry("JKS", client, selfSigned("client", client))) + "\n";
		String root = "rootCert = " + file("root.pem", pem(caCert).getBytes()) + "\n";

		// needClientAuth is true, so the client must offer the key entry from its keystore.
		StandInHsm h = standIn(tlsServer(serverCert, server, true));
		swapsOver("TLSv1.2", keystore + root, new String(PWD), h);
		comm.finalize();
		comm = null;

		// The CRL names the CA as issuer, lists the server certificate's serial with reason 0, and
		// is signed with SM3WITHSM2 through TaGmJceProvider using the CA key.
		X509v2CRLBuilder crl = new X509v2CRLBuilder(new X500Name("CN=tls ca"), new Date());
		crl.addCRLEntry(serverCert.getSerialNumber(), new Date(), 0);
		byte[] crlDer = new JcaX509CRLConverter().getCRL(
				crl.build(new JcaContentSignerBuilder("SM3WITHSM2").setProvider(new TaGmJceProvider()).build(ca.getPrivate())))
				.getEncoded();
		try {
			swapsOver("TLSv1.2", keystore + root + "crl = " + file("ca.crl", crlDer) + "\n", new String(PWD), h);
			fail("a revoked server certificate is refused");
		} catch (TAException e) {
			Throwable t = e;
			// Walks the cause chain until a message mentions revoked, stopping at the root cause
			// if none does.
			while (t.getCause() != null && !String.valueOf(t.getMessage()).contains("revoked"))
				t = t.getCause();
			assertEquals("server certificate revoked.", t.getMessage());
		}
		comm = null;

		// without rootCert the keystore's certificates are the trusted ones, and no other
		X509Certificate other = selfSigned("other", server);
		KeyStore trusting = keyEntry("JKS", client, selfSigned("client", client));
		trusting.setCertificateEntry("server", other);
		// The first keystore holds only the client's self-signed certificate, so a server
		// presenting other is refused; adding other as a trusted entry lets the same setup
		// connect.
		refused("TLSv1.2", keystore, new String(PWD), standIn(tlsServer(other, server, true)));
		swapsOver("TLSv1.2", "keystorefile = " + store("trusting.jks", trusting) + "\n", new String(PWD),
				standIn(tlsServer(other, server, true)));

		// a driver started on its own, with no Logger of its own
		HsmDriver driver = new cn.torbenia.demo.devices.Driver();
		// A driver initialised directly with TRUST_ALL and a server that does not ask for client
		// certificates must swap without any Communication around it.
		driver.initalize("127.0.0.1", standIn(tlsServer(other, server, false)).getPort(), "TLSv1.2", null, 2000, 2000, 1, null,
				new TrustManager[] { TRUST_ALL }, "no");
		assertEquals("00A0x", new String(driver.buffSwap("A0x".getBytes())));
		driver.finalize();
	}

	private void refused(String protocol, String tls, String password, StandInHsm h) throws Exception
	{
		try {
			swapsOver(protocol, tls, password, h);
			fail("the connection is refused");
		} catch (TAException e) {
			comm = null;
		}
	}

	@Test
	public void httpsAndHttpsDoubleCarryHttpRequests() throws Exception
	{
		KeyPair server = ec(), client = ec();
		X509Certificate serverCert = selfSigned("127.0.0.1", server);
		// HTTPS, TLS without keystore and rootCert, and a keystore of one entry trust the default trust store
		KeyStore trust = KeyStore.getInstance("JKS");
		trust.load(null, null);
		trust.setCertificateEntry("server", serverCert);
		// These system properties point the JDK's default trust store at the file just written,
		// which holds serverCert only.
		System.setProperty("javax.net.ssl.trustStore", store("trust.jks", trust).getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", new String(PWD));
		// Under that trust store, a server presenting the stranger certificate is refused and one
		// presenting serverCert is accepted.
		refused("HTTPS", "", null, standIn(tlsServer(selfSigned("stranger", server), server, false)).http());
		swapsOver("HTTPS", "", null, standIn(tlsServer(serverCert, server, false)).http());
		comm.finalize();
		swapsOver("TLSv1.2", "", null, standIn(tlsServer(serverCert, server, false)));
		comm.finalize();
		String keystore = "keystorefile = " + store("client.jks", keyEntry("JKS", client, selfSigned("client", client))) + "\n";
		// HTTPS-DOUBLE with a keystore but no password is refused, while the same settings with
		// the password connect.
		refused("HTTPS-DOUBLE", keystore, null, standIn(tlsServer(serverCert, server, true)).http());
		swapsOver("HTTPS-DOUBLE", keystore, new String(PWD), standIn(tlsServer(serverCert, server, true)).http());
	}

	@Test
	public void gmsslAndGmsslDoubleReachAGmTlsServer() throws Exception
	{
		GmTls gm = new GmTls();
		String ca = "gmtlsCACertPath = " + file("gmca.pem", pem(gm.ca).getBytes()) + "\n";
		// serverSocket(false) serves the one-way GMSSL case, which needs only the CA certificate
		// path, and serverSocket(true) serves GMSSL-DOUBLE.
		swapsOver("GMSSL", ca, null, standIn(gm.serverSocket(false)));
		comm.finalize();

		char[] signPwd = "sign-pass".toCharArray(), encPwd = "enc-pass".toCharArray();
		// The sign and encryption PFX files each carry their own password, separate from the
		// client-pass given to the constructor.
		String pfx = "gmtlsSignPfxPath = " + file("sign.pfx", GmTls.bytes(gm.pfx("sign", true, signPwd), signPwd))
				+ "\ngmtlsSignPfxPwd = sign-pass\ngmtlsEncPfxPath = " + file("enc.pfx", GmTls.bytes(gm.pfx("enc", false, encPwd), encPwd))
				+ "\ngmtlsEncPfxPwd = enc-pass\n";
		swapsOver("GMSSL-DOUBLE", ca + pfx, "client-pass", standIn(gm.serverSocket(true)));
	}
}
