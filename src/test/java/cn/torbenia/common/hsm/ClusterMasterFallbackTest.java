package cn.torbenia.common.hsm;

import static org.junit.Assert.*;

import org.junit.Test;

import cn.torbenia.demo.DemoLib;

/** Cluster mode keeps process-wide state, so each cluster test class has a JVM of its own. */
public class ClusterMasterFallbackTest
{
	@Test
	public void aMasterFailingAfterAnotherAnsweredLeavesOnlyTheSlaversList() throws Exception
	{
		try (Cluster cluster = new Cluster()) {
			cluster.node("127.0.0.2");
			cluster.node("127.0.0.3");
			cluster.list("127.0.0.2:1:0", "127.0.0.3:0:0");
			// the first MASTER answers, nothing listens on the second
			DemoLib lib = new DemoLib(cluster.config("127.0.0.2,127.0.0.5", "127.0.0.3", 2));
			try {
				assertEquals(2, lib.comm.getHsms().length);
			} finally {
				lib.finalize();
			}
		}
	}
}
