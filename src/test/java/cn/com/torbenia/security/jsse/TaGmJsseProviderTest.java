/*
 * Runs the Ta GM TLS client against a bgmprovider GMTLS server socket from GmTls, which a
 * StandInHsm serves. One test connects without a client certificate; the other presents the sign
 * and encryption pair. exchange drives a single connection: handshake, protocol check, a
 * length-prefixed "ping", then the length-prefixed reply.
 */
package cn.com.torbenia.security.jsse;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.Test;

import standin.StandInHsm;

public class TaGmJsseProviderTest
{
	private static String exchange(SSLContext ctx, SSLServerSocket server) throws Exception
	{
		StandInHsm standIn = new StandInHsm(server, "GM");
		try (SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", server.getLocalPort())) {
			s.startHandshake();
			assertEquals("GMTLS", s.getSession().getProtocol());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			// The frame is a 2-byte big-endian length (4) followed by the four bytes of "ping";
			// the reply uses the same framing and is read as an unsigned short length.
			out.writeShort(4);
			out.write("ping".getBytes());
			out.flush();
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] reply = new byte[in.readUnsignedShort()];
			in.readFully(reply);
			return new String(reply);
		} finally {
			standIn.close();
		}
	}

	@Test
	public void gmTlsClientHandshakesAndExchanges() throws Exception
	{
		GmTls gm = new GmTls();
		// Null key managers mean no client certificate, which fits the server built with
		// needClientAuth false.
		SSLContext ctx = SSLContext.getInstance("GMSSLv1.1", new TaGmJsseProvider());
		ctx.init(null, gm.trust().getTrustManagers(), null);
		assertEquals("00ping", exchange(ctx, gm.serverSocket(false)));
	}

	@Test
	public void gmTlsClientPresentsMergedCertificatesThroughTx509() throws Exception
	{
		GmTls gm = new GmTls();
		char[] pwd = "client".toCharArray();
		// TX509 takes the store that holds both the sign and enc entries, and the server here
		// demands client authentication.
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("TX509", new TaGmJsseProvider());
		kmf.init(gm.signAndEnc(pwd), pwd);
		SSLContext ctx = SSLContext.getInstance("GMSSLv1.1", new TaGmJsseProvider());
		ctx.init(kmf.getKeyManagers(), gm.trust().getTrustManagers(), null);
		assertEquals("00ping", exchange(ctx, gm.serverSocket(true)));
	}
}
