package cn.torbenia.common.hsm;

import static cn.torbenia.demo.DemoConf.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import cn.torbenia.configuration.Configuration;
import cn.torbenia.demo.DemoLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.net.Communication;
import cn.torbenia.net.HsmDriver;
import standin.StandInHsm;

public class ReconfigureTest
{
	private StandInHsm a, b;
	private DemoLib lib;

	/**
	 * Closes a and b without null checks, so every test in this class must create both.
	 */
	@After
	public void stop() throws Exception
	{
		if (lib != null)
			lib.finalize();
		a.close();
		b.close();
	}

	private static String hostsOf(Communication comm)
	{
		StringBuilder sb = new StringBuilder();
		for (HsmDriver d : comm.getHsms())
			sb.append(d.getHost()).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void updateConfigureFromAFileRebuildsThePoolAndTheLogger() throws Exception
	{
		a = new StandInHsm("127.0.0.2", 0, "HSM-A");
		b = new StandInHsm("127.0.0.3", 0, "HSM-B");
		File logs = Files.createTempDirectory("logs").toFile(), newLogs = Files.createTempDirectory("logs").toFile();
		File conf = File.createTempFile("demo", ".ini");
		conf.deleteOnExit();
		Files.write(conf.toPath(), ("[LOGGER]\nlogPath = " + logs + "\nlogsw = error\n" + hosts("linkNum = 2", a)).getBytes());
		lib = new DemoLib(conf.getPath());
		assertEquals("127.0.0.2", hostsOf(lib.comm));

		// The rewrite changes three things at once: the log directory, the log switches (debug
		// added) and the host, from a to b.
		Files.write(conf.toPath(), ("[LOGGER]\nlogPath = " + newLogs + "\nlogsw = error,debug\n" + hosts("linkNum = 2", b)).getBytes());
		assertTrue(lib.updateConfigure(conf.getPath()));
		assertEquals("127.0.0.3", hostsOf(lib.comm));
		assertEquals("00HSM-B", new String(lib.command("SN".getBytes())));
		// the old pool is closed, the new one is open
		assertTrue(await(() -> a.connectionCount() == 0 && b.connectionCount() == 2));
		// A non-empty debug log in the new directory shows the logger was rebuilt with the new
		// path and switches.
		assertTrue(await(() -> new File(newLogs, "taRecord_Debug.log").length() > 0));
	}

	@Test
	public void updateConfigureTakesTheConfigurationGiven() throws Exception
	{
		a = new StandInHsm("127.0.0.2", 0, "HSM-A");
		b = new StandInHsm("127.0.0.3", 0, "HSM-B");
		lib = new DemoLib(hosts("linkNum = 1", a));
		assertTrue(lib.updateConfigure(Configuration.getInstance(hosts("linkNum = 1", a, b)), null));
		assertEquals("127.0.0.2 127.0.0.3", hostsOf(lib.comm));
	}

	@Test
	public void updateConfigureFromANamedGroupToAPlainHostAndOnceMore() throws Exception
	{
		a = new StandInHsm("127.0.0.2", 0, "HSM-A");
		b = new StandInHsm("127.0.0.3", 0, "HSM-B");
		lib = new DemoLib("[GROUP1]\nhsmModel = demo\nname = alpha\nhost = 127.0.0.2\nport = " + a.getPort() + "\nlinkNum = 1\n");
		// Group sections are addressed by their name value, here alpha, rather than by host.
		assertEquals("00HSM-A", new String(lib.comm.buffSwapForGroupHSM("alpha", "SN".getBytes())));
		assertTrue(lib.updateConfigure(Configuration.getInstance(hosts("linkNum = 1", b)), null));
		assertEquals("00HSM-B", new String(lib.command("SN".getBytes())));
		assertTrue(await(() -> a.connectionCount() == 0));
		// Applying the same configuration a second time must still succeed and serve.
		assertTrue(lib.updateConfigure(Configuration.getInstance(hosts("linkNum = 1", b)), null));
		assertEquals("00HSM-B", new String(lib.command("SN".getBytes())));
	}

	@Test
	public void finalizeClosesEveryPoolAndSendsNothingAfterwards() throws Exception
	{
		a = new StandInHsm("127.0.0.2", 0, "HSM-A");
		b = new StandInHsm("127.0.0.3", 0, "HSM-B");
		lib = new DemoLib("[GLOBAL]\nretryTime = 1\n" + hosts("linkNum = 2", a, b));
		// Keeps comm because lib is cleared below to stop the @After method from finalizing twice.
		Communication comm = lib.comm;
		lib.finalize();
		lib = null;
		assertTrue(await(() -> a.connectionCount() == 0 && b.connectionCount() == 0));
		try {
			comm.buffSwap("A0late".getBytes());
			fail();
		} catch (TAException expected) {
		}
		assertEquals(0, a.connectionCount() + b.connectionCount());
	}
}
