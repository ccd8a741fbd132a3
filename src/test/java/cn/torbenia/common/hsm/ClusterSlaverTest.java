package cn.torbenia.common.hsm;

import static cn.torbenia.demo.DemoConf.*;
import static org.junit.Assert.*;

import org.junit.Test;

import cn.torbenia.demo.DemoLib;

/** Cluster mode keeps process-wide state, so each cluster test class has a JVM of its own. */
public class ClusterSlaverTest
{
	@Test
	public void takesTheListFromSlaverAndAsksMasterAgainLater() throws Exception
	{
		try (Cluster cluster = new Cluster()) {
			cluster.node("127.0.0.2");
			cluster.node("127.0.0.3");
			cluster.list("127.0.0.2:1:0", "127.0.0.3:0:0");
			// nothing listens on the MASTER addresses yet
			DemoLib lib = new DemoLib(cluster.config("127.0.0.5,127.0.0.6", "127.0.0.3", 2));
			try {
				assertTrue(uses(lib.comm, "127.0.0.2") && uses(lib.comm, "127.0.0.3"));
				assertFalse(uses(lib.comm, "127.0.0.5"));

				// only the MASTERs, asked again by DealAddOrDelHsmThread, tell of the new lists, one each
				cluster.node("127.0.0.5").setClusterList(Cluster.json("127.0.0.5:1:0", "127.0.0.2:0:0"));
				cluster.node("127.0.0.6").setClusterList(Cluster.json("127.0.0.6:1:0"));
				assertTrue(await(() -> uses(lib.comm, "127.0.0.5") && uses(lib.comm, "127.0.0.6") && !uses(lib.comm, "127.0.0.3")));

				// an interrupt stops the thread
				Thread check = Thread.getAllStackTraces().keySet().stream()
						.filter(t -> t.getName().equals("dealAddOrDelHsmMonitorThread")).findFirst().get();
				check.interrupt();
				check.join(5000);
				assertFalse(check.isAlive());
			} finally {
				lib.finalize();
			}
		}
	}
}
