/*
 * Checks that the library re-resolves a host name and moves its pool when the name starts pointing
 * at another address. Lookups go through a temporary hosts file with caching off, so rewriting the
 * file is enough to change the answer.
 */
package cn.torbenia.common.hsm;

import static cn.torbenia.demo.DemoConf.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;

import cn.torbenia.demo.DemoLib;
import standin.StandInHsm;

public class DnsMonitorTest
{
	private static final File HOSTS;

	static {
		// names resolve through this file, read afresh on every lookup
		try {
			HOSTS = File.createTempFile("hosts", "");
			HOSTS.deleteOnExit();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
		// Both properties must be set before the JVM's first name lookup, which is why they sit in
		// the static initializer.
		System.setProperty("jdk.net.hosts.file", HOSTS.getPath());
		java.security.Security.setProperty("networkaddress.cache.ttl", "0");
	}

	@Test
	public void aHostNameThatResolvesElsewhereMovesThePool() throws Exception
	{
		int port;
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		Files.write(HOSTS.toPath(), "127.0.0.2 hsm.test\n".getBytes());
		try (StandInHsm a = new StandInHsm("127.0.0.2", port, "HSM-A"); StandInHsm b = new StandInHsm("127.0.0.3", port, "HSM-B")) {
			DemoLib lib = new DemoLib("[GLOBAL]\ncheckDnsTime = 1\n[HOST1]\nhsmModel = demo\nhost = hsm.test\nport = " + port
					+ "\nlinkNum = 2\ntimeout = 2\n");
			try {
				assertEquals("127.0.0.2", lib.comm.getHsms()[0].getHost());
				Files.write(HOSTS.toPath(), "127.0.0.3 hsm.test\n".getBytes());
				assertTrue(await(() -> lib.comm.getHsms()[0].getHost().equals("127.0.0.3")));
				assertEquals("00HSM-B", new String(lib.command("SN".getBytes())));
				assertTrue(await(() -> a.connectionCount() == 0 && b.connectionCount() == 2));
			} finally {
				lib.finalize();
			}
		}
	}
}
