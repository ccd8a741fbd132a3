package cn.torbenia.net;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import cn.torbenia.configuration.Configuration;
import cn.torbenia.exceptions.TAException;
import standin.StandInHsm;

/** Group configurations turn on a process-wide flag, so they get a JVM of their own. */
public class RoutingGroupTest
{
	private StandInHsm a, b, c;
	private Communication comm;

	private Communication comm(String conf) throws Exception
	{
		comm = new Communication("demo", Configuration.getInstance(conf));
		return comm;
	}

	private static String text(byte[] b)
	{
		return b == null ? null : new String(b);
	}

	@After
	public void stop() throws Exception
	{
		if (comm != null)
			comm.finalize();
		for (StandInHsm h : new StandInHsm[] { a, b, c })
			h.close();
	}

	@Test
	public void groupCallsUseOnlyTheGroupsHosts() throws Exception
	{
		a = new StandInHsm("127.0.0.2", 0, "HSM-A");
		b = new StandInHsm("127.0.0.3", 0, "HSM-B");
		c = new StandInHsm("127.0.0.4", 0, "HSM-C");
		String g1 = "[GROUP1]\nhsmModel = demo\nname = g1\nhost = 127.0.0.2,127.0.0.3\nport = " + a.getPort() + "," + b.getPort()
				+ "\nlinkNum = 1\n";
		String g2 = "[GROUP2]\nhsmModel = demo\nname = g2\nhost = 127.0.0.4\nport = " + c.getPort() + "\nlinkNum = 1\n";
		comm(g1 + g2);
		for (int i = 0; i < 4; i++) {
			assertEquals("00HSM-C", text(comm.buffSwapForGroupHSM("g2", "SN".getBytes())));
			assertNotEquals("00HSM-C", text(comm.buffSwapForGroupHSM("g1", "SN".getBytes())));
		}
		comm.finalize();
		comm = null;
		try {
			comm(g1 + g2.replace("name = g2\n", ""));
			fail("a group without a name is refused when another has one");
		} catch (TAException expected) {
		}
	}

}
