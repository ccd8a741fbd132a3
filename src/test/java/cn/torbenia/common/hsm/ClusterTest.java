package cn.torbenia.common.hsm;

import static cn.torbenia.demo.DemoConf.await;
import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

import cn.torbenia.demo.DemoLib;
import cn.torbenia.net.Communication;
import cn.torbenia.net.HsmDriver;
import standin.StandInHsm;

/** Cluster mode keeps process-wide state, so each cluster test class has a JVM of its own. */
public class ClusterTest
{
	private static String hosts(Communication comm)
	{
		StringBuilder sb = new StringBuilder();
		for (HsmDriver d : comm.getHsms())
			sb.append(d.getHost()).append(d.isPrimary() ? "*" : "").append(' ');
		return sb.toString().trim();
	}

	@Test
	public void startsFromMasterReachesThePrimaryAndFollowsListChanges() throws Exception
	{
		try (Cluster cluster = new Cluster()) {
			StandInHsm a = cluster.node("127.0.0.2"), b = cluster.node("127.0.0.3"), c = cluster.node("127.0.0.4");
			cluster.list("127.0.0.2:1:0", "127.0.0.3:0:0");
			DemoLib lib = new DemoLib(cluster.config("127.0.0.2", "127.0.0.3", 4));
			try {
				assertEquals("127.0.0.2* 127.0.0.3", hosts(lib.comm));
				assertTrue(await(() -> a.connectionCount() == 2 && b.connectionCount() == 2));
				assertEquals("00HSM-127.0.0.2", new String(lib.comm.buffSwapToPrimary("SN".getBytes())));
				// a cluster has no weights; the uid call still reaches a node
				assertEquals("00KG|01|02|HEX|||||data", new String(lib.comm.buffSwapWithUidForGsbankKms("KG|01|02|HEX", "data", "u-1")));
				// Only one result comes back although the call is addressed to all or the primary,
				// and it is the primary's.
				List<Communication.Ret> toPrimary = lib.comm.buffSwapToAllOrPrimary("SN".getBytes());
				assertEquals(1, toPrimary.size());
				assertEquals("00HSM-127.0.0.2", new String(toPrimary.get(0).getHsmReturn()));
				toPrimary = lib.comm.buffSwapForSignServerToAllOrPrimary("SG|01", "to-sign");
				assertEquals(1, toPrimary.size());
				assertTrue(toPrimary.get(0).getName().contains("127.0.0.2"));
				assertTrue(new String(toPrimary.get(0).getHsmReturn()).endsWith("to-sign"));

				cluster.list("127.0.0.2:1:0", "127.0.0.3:0:0", "127.0.0.4:0:0");
				assertTrue(await(() -> hosts(lib.comm).equals("127.0.0.2* 127.0.0.3 127.0.0.4")));
				// the old drivers are closed by DealOldDataThread after the read timeout
				assertTrue(await(() -> a.connectionCount() == 2 && b.connectionCount() == 1 && c.connectionCount() == 1));

				cluster.list("127.0.0.2:1:0", "127.0.0.4:0:0");
				assertTrue(await(() -> hosts(lib.comm).equals("127.0.0.2* 127.0.0.4")));
				assertTrue(await(() -> b.connectionCount() == 0 && c.connectionCount() == 2));
			} finally {
				lib.finalize();
			}
		}
	}
}
