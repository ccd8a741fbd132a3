/*
 * Routes calls by group name across three StandInHsm servers: g1 holds two hosts and g2 holds one,
 * so only g2 calls may be answered by HSM-C. After finalizing, a configuration in which one group
 * lacks a name while the other has one must be refused.
 */
package cn.torbenia.net;

import static org.junit.Assert.*;

import org.junit.Test;

import cn.torbenia.exceptions.TAException;
import standin.StandInHsm;

/** Group configurations turn on a process-wide flag, so they get a JVM of their own. */
public class RoutingGroupTest extends StandInTestBase
{
	private Communication comm(String conf) throws Exception
	{
		return comm("demo", conf);
	}

	@Test
	public void groupCallsUseOnlyTheGroupsHosts() throws Exception
	{
		StandInHsm a = keep(new StandInHsm("127.0.0.2", 0, "HSM-A"));
		StandInHsm b = keep(new StandInHsm("127.0.0.3", 0, "HSM-B"));
		StandInHsm c = keep(new StandInHsm("127.0.0.4", 0, "HSM-C"));
		String g1 = "[GROUP1]\nhsmModel = demo\nname = g1\nhost = 127.0.0.2,127.0.0.3\nport = " + a.getPort() + "," + b.getPort()
				+ "\nlinkNum = 1\n";
		String g2 = "[GROUP2]\nhsmModel = demo\nname = g2\nhost = 127.0.0.4\nport = " + c.getPort() + "\nlinkNum = 1\n";
		comm(g1 + g2);
		// Repeating four times catches a g1 call that strays to HSM-C in any round.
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
