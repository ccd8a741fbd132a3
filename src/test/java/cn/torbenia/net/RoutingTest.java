/*
 * Covers how Communication picks hosts and keeps its socket pools, with each test building a
 * configuration from StandInHsm servers on loopback addresses through DemoConf.hosts.
 * hostOfNextSwap reports which host served a call, so the tests can compare selection under
 * workType 0, 1 and 2. Other tests cover failover and pool repair when a host closes and comes
 * back, socket cleanup after a failed exchange, targeted and broadcast calls, and the retry window
 * when no host is healthy. Several set heartBeatInterval = 1 so that a closed server is marked
 * unhealthy before the next call.
 */
package cn.torbenia.net;

import static cn.torbenia.demo.DemoConf.*;
import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.TACryptConst;
import cn.torbenia.exceptions.TAException;
import standin.StandInHsm;

public class RoutingTest extends StandInTestBase
{
	private StandInHsm standIn(String host, String serial) throws Exception
	{
		return keep(new StandInHsm(host, 0, serial));
	}

	private Communication comm(String conf) throws Exception
	{
		return comm("demo", conf);
	}

	private String hostOfNextSwap() throws TAException
	{
		// The StandInHsm echoes A0x after a 00 prefix; only the host entry of the returned map is
		// used here.
		return (String) comm.buffSwapReturnWithHost("A0x".getBytes()).get("host");
	}

	@Test
	public void workTypeZeroSpreadsOverHostsInTurn() throws Exception
	{
		comm("[GLOBAL]\nworkType = 0\n" + hosts("linkNum = 1", standIn("127.0.0.2", "HSM-A"), standIn("127.0.0.3", "HSM-B")));
		String first = hostOfNextSwap();
		String second = hostOfNextSwap();
		assertNotEquals(first, second);
		// With two hosts taken in turn, the third call comes back to the first host.
		assertEquals(first, hostOfNextSwap());
	}

	@Test
	public void workTypeOneUsesTheFirstHealthyHost() throws Exception
	{
		comm("[GLOBAL]\nworkType = 1\n" + hosts("linkNum = 1", standIn("127.0.0.2", "HSM-A"), standIn("127.0.0.3", "HSM-B")));
		// Both hosts are healthy, yet every call must go to the first configured one.
		for (int i = 0; i < 4; i++)
			assertEquals("127.0.0.2", hostOfNextSwap());
	}

	@Test
	public void workTypeTwoPicksHostsByWeight() throws Exception
	{
		StandInHsm a = standIn("127.0.0.2", "HSM-A"), b = standIn("127.0.0.3", "HSM-B");
		try {
			comm("[GLOBAL]\nworkType = 2\n" + hosts("linkNum = 1\nweight = 40", a, b));
			// Two weights of 40 add up to 80 and the constructor must throw, while 90 and 10 are
			// accepted below.
			fail("weights adding up to 80 are refused");
		} catch (TAException expected) {
		}
		// The first replace inserts weight = 90 after HOST1's timeout line and the regex inserts
		// weight = 10 after HOST2's; both depend on hosts() writing timeout = 2 into each section.
		comm("[GLOBAL]\nworkType = 2\n" + hosts("linkNum = 1", a, b).replaceFirst("timeout = 2", "timeout = 2\nweight = 90")
				.replaceFirst("(?s)(\\[HOST2\\].*?timeout = 2)", "$1\nweight = 10"));
		int heavy = 0, light = 0;
		for (int i = 0; i < 300; i++) {
			if (hostOfNextSwap().equals("127.0.0.2"))
				heavy++;
			else
				light++;
		}
		// A 90 percent share gives an expected 270 of 300 calls; the test accepts more than 210
		// for the heavy host and at least one for the light host, leaving room for variation.
		assertTrue(heavy + "/" + light, heavy > 210 && light > 0);
	}

	@Test
	public void failsOverAndRepairsThePoolWhenAHostComesBack() throws Exception
	{
		StandInHsm a = standIn("127.0.0.2", "HSM-A"), b = standIn("127.0.0.3", "HSM-B");
		comm("[GLOBAL]\nheartBeatInterval = 1\n" + hosts("linkNum = 2", a, b));
		// hsms[1] is the driver of the second configured host, captured before its server closes.
		HsmDriver driverB = comm.hsms[1];
		b.close();
		assertTrue(await(() -> !driverB.isHealthy()));
		for (int i = 0; i < 4; i++)
			assertEquals("127.0.0.2", hostOfNextSwap());
		// the dead sockets were closed and counted for repair, none is handed out again
		assertTrue(await(() -> driverB.q.isEmpty() && driverB.q.repairCount.get() == 2));

		// A new server on the same address and port lets the driver rebuild both sockets of
		// linkNum = 2, after which repairCount must be back to 0.
		StandInHsm back = keep(new StandInHsm("127.0.0.3", b.getPort(), "HSM-B"));
		assertTrue(await(() -> driverB.isHealthy() && driverB.q.size() == 2 && back.connectionCount() == 2));
		assertEquals(0, driverB.q.repairCount.get());
		assertEquals("00HSM-B", text(comm.buffSwap("127.0.0.3", "SN".getBytes())));
	}

	@Test
	public void failedExchangeClosesTheSocketAndCountsItForRepair() throws Exception
	{
		StandInHsm a = standIn("127.0.0.2", "HSM-A");
		// ifHeart = no keeps heartbeats from touching the pool, so the failure is seen only by the
		// swap itself.
		comm(hosts("linkNum = 2\nifHeart = no", a));
		HsmDriver driver = comm.hsms[0];
		a.close();
		try {
			driver.buffSwap("A0x".getBytes());
			fail();
		} catch (TAException expected) {
		}
		// Of the two pooled sockets, the one used is closed and counted for repair, which leaves
		// one pooled and none in use.
		assertEquals(1, driver.q.size());
		assertEquals(1, driver.q.repairCount.get());
		assertEquals(0, driver.q.usedCount.get());
	}

	@Test(timeout = 30000)
	public void aRejectedReplyLeavesItsSocketPooledOnceAndAnSfBeatErrorEndsTheStart() throws Exception
	{
		StandInHsm a = standIn("127.0.0.2", "HSM-A");
		// The strict model rejects the BAD reply; the socket must be returned exactly once, so the
		// queue holds one socket and the next swap succeeds on it.
		comm("strict", hosts("linkNum = 1\nifHeart = no", a));
		HsmDriver driver = comm.hsms[0];
		try {
			driver.buffSwap("BAD".getBytes());
			fail();
		} catch (TAException expected) {
		}
		assertEquals(1, driver.q.size());
		assertEquals("00A0x", text(driver.buffSwap("A0x".getBytes())));
		comm.finalize();
		comm = null;

		int version = TACryptConst.VERSION;
		// VERSION and refuseBeat are statics, so finally restores them for later tests.
		TACryptConst.VERSION = TACryptConst.IS_SF_VERSION;
		cn.torbenia.strict.devices.Driver.refuseBeat = true;
		try {
			comm("strict", hosts("linkNum = 1", a));
			fail("a refused heartbeat ends the start");
		} catch (TAException expected) {
		} finally {
			TACryptConst.VERSION = version;
			cn.torbenia.strict.devices.Driver.refuseBeat = false;
		}
	}

	@Test
	public void aResetSocketUsesTheStreamsOfItsNewConnection() throws Exception
	{
		StandInHsm a = standIn("127.0.0.2", "HSM-A");
		// Both streams are fetched before reSet, so the test proves that afterwards
		// getOutputStream and getInputStream belong to the new connection.
		TSocket s = new TSocket("TCP", null, a.getHost(), a.getPort(), 2000, 2000, null, null);
		s.getOutputStream();
		s.getInputStream();
		s.reSet();
		// The frame is a two-byte length prefix, here 0 and 2, followed by SN; the 9-byte reply is
		// the same prefix plus the 7 characters 00HSM-A.
		s.getOutputStream().write(new byte[] { 0, 2, 'S', 'N' });
		byte[] reply = new byte[9];
		new java.io.DataInputStream(s.getInputStream()).readFully(reply);
		assertEquals("00HSM-A", new String(reply, 2, 7));
		s.close();
	}

	@Test
	public void targetedCallsReachTheNamedHost() throws Exception
	{
		comm(hosts("linkNum = 1", standIn("127.0.0.2", "HSM-A"), standIn("127.0.0.3", "HSM-B")));
		assertEquals("00HSM-B", text(comm.buffSwap("127.0.0.3", "SN".getBytes())));
		assertEquals("00HSM-A", text(comm.buffSwap("127.0.0.2", "SN".getBytes())));
		// Given an int, buffSwap picks the host by its position counting from 1, so 2 reaches
		// HOST2.
		assertEquals("00HSM-B", text(comm.buffSwap(2, "SN".getBytes())));
		java.util.Map<String, Object> withHost = comm.buffSwapReturnWithHost("SN".getBytes());
		// The round-robin pick may go to either host, so the expected reply follows whichever host
		// the map reports.
		assertEquals("127.0.0.2".equals(withHost.get("host")) ? "00HSM-A" : "00HSM-B", text((byte[]) withHost.get("result")));
	}

	@Test
	public void broadcastsReportEachHostAndAFailedOne() throws Exception
	{
		StandInHsm a = standIn("127.0.0.2", "HSM-A"), b = standIn("127.0.0.3", "HSM-B");
		comm("[GLOBAL]\nheartBeatInterval = 1\n" + hosts("linkNum = 1", a, b));
		List<Communication.Ret> all = comm.bufferSwapAll("SN".getBytes());
		assertEquals("00HSM-A", text(all.get(0).getHsmReturn()));
		assertEquals("00HSM-B", text(all.get(1).getHsmReturn()));
		// While both hosts are up, buffSwapToAllOrPrimary also returns an entry for the second
		// host.
		assertEquals("00HSM-B", text(comm.buffSwapToAllOrPrimary("SN".getBytes()).get(1).getHsmReturn()));
		assertEquals("00B0xx", text(comm.buffSwapToPrimary("B0xx".getBytes())));

		b.close();
		assertTrue(await(() -> !comm.hsms[1].isHealthy()));
		all = comm.bufferSwapAll("SN".getBytes());
		assertEquals("00HSM-A", text(all.get(0).getHsmReturn()));
		// A failed host's slot carries the single byte 100, and its name contains the host
		// address.
		assertArrayEquals(new byte[] { 100 }, all.get(1).getHsmReturn());
		assertTrue(all.get(1).getName().contains("127.0.0.3"));
		List<byte[]> two = comm.bufferSwap2All("SN".getBytes());
		assertEquals("00HSM-A", text(two.get(0)));
		// bufferSwap2All gives null for the failed host instead of a marker byte.
		assertNull(two.get(1));
	}

	@Test
	public void noHealthyHostFailsAfterTheRetryWindow() throws Exception
	{
		StandInHsm a = standIn("127.0.0.2", "HSM-A");
		comm("[GLOBAL]\nretryTime = 1\nheartBeatInterval = 1\n" + hosts("linkNum = 1", a));
		a.close();
		assertTrue(await(() -> !comm.hsms[0].isHealthy()));
		long start = System.currentTimeMillis();
		try {
			comm.buffSwap("A0x".getBytes());
			fail();
		} catch (TAException e) {
			assertEquals(ErrorCodes.FRMERR_SOCKET_NODEVICE.getCode(), e.getErrorCode());
		}
		long took = System.currentTimeMillis() - start;
		// retryTime = 1 sets how long the call keeps looking for a healthy host before it throws
		// FRMERR_SOCKET_NODEVICE; the test expects at least one second and less than four.
		assertTrue(String.valueOf(took), took >= 1000 && took < 4000);
	}
}
