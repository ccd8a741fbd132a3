package cn.torbenia.common.hsm;

import static cn.torbenia.demo.DemoConf.*;
import static org.junit.Assert.*;

import java.net.Socket;

import org.junit.After;
import org.junit.Test;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.demo.DemoLib;
import cn.torbenia.demo.devices.Driver;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.net.Session;
import standin.StandInHsm;

public class DemoLibTest
{
	private StandInHsm a, b;
	private DemoLib lib;

	@After
	public void stop() throws Exception
	{
		if (lib != null)
			lib.finalize();
		for (StandInHsm h : new StandInHsm[] { a, b })
			if (h != null)
				h.close();
	}

	@Test
	public void connectsPoolsReadsSerialsAndSwaps() throws Exception
	{
		a = new StandInHsm(0, "SERIAL-A");
		b = new StandInHsm(0, "SERIAL-B");
		lib = new DemoLib(hosts("linkNum = 3", a, b));
		assertTrue(await(() -> a.connectionCount() == 3 && b.connectionCount() == 3));
		assertArrayEquals(new String[] { "SERIAL-A", "SERIAL-B" }, lib.comm.getDeviceSerial());
		assertEquals("00A0hello", new String(lib.command("A0hello".getBytes())));

		// Clearing lib after finalize keeps stop() from finalizing it a second time.
		lib.finalize();
		lib = null;
		assertTrue(await(() -> a.connectionCount() == 0 && b.connectionCount() == 0));
	}

	@Test
	public void sessionReturnsItsSocketToThePool() throws Exception
	{
		a = new StandInHsm(0, "SERIAL-A");
		lib = new DemoLib(hosts("linkNum = 1\nifHeart = no", a));
		Session s = lib.openSession();
		assertEquals("00S1x", new String(s.bufferSwap("S1x".getBytes())));
		lib.closeSession(s);
		// the pool holds one socket: it must be back for this command to get it
		assertEquals("00A0y", new String(lib.command("A0y".getBytes())));
		// Still one connection: the command reused the socket the session gave back instead of
		// opening another.
		assertEquals(1, a.connectionCount());
	}

	@Test
	public void driverSwapsOverACallersSocket() throws Exception
	{
		a = new StandInHsm(0, "SERIAL-A");
		try (Socket socket = new Socket("127.0.0.1", a.getPort())) {
			assertEquals("00Z9own", new String(new Driver().buffSwap(socket, "Z9own".getBytes())));
		}
	}

	@Test
	public void refusesInvalidLinkNumAndIfHeart() throws Exception
	{
		a = new StandInHsm(0, "SERIAL-A");
		for (String bad : new String[] { "linkNum = 0", "ifHeart = maybe" }) {
			try {
				new DemoLib(hosts(bad, a));
				fail(bad);
			} catch (TAException e) {
				// The bad line is the assertion message, so a failure names which setting was
				// accepted.
				assertEquals(bad, ErrorCodes.FRMERR_CONFIG_PARAMETER.getCode(), e.getErrorCode());
			}
		}
	}

	@Test
	public void unreachableHostFailsUnderInitTypeZeroOnly() throws Exception
	{
		a = new StandInHsm(0, "SERIAL-A");
		int closed = closedPort();
		try {
			// With initType 0, one closed port among two hosts makes the constructor throw
			// SOCKET_NODEVICE; with initType 1 below, the same hosts start and the reachable one
			// serves.
			new DemoLib("[GLOBAL]\ninitType = 0\n" + hosts("linkNum = 2", a.getPort(), closed));
			fail();
		} catch (TAException e) {
			assertEquals(ErrorCodes.FRMERR_SOCKET_NODEVICE.getCode(), e.getErrorCode());
		}
		lib = new DemoLib("[GLOBAL]\ninitType = 1\n" + hosts("linkNum = 2", a.getPort(), closed));
		assertEquals("00A0up", new String(lib.command("A0up".getBytes())));
	}
}
