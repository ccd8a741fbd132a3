package cn.torbenia.common.hsm;

import static cn.torbenia.demo.DemoConf.await;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import cn.torbenia.demo.DemoLib;
import cn.torbenia.net.ali.DistributionHsmLinkNumUtil;
import cn.torbenia.net.ali.HsmNode;
import cn.torbenia.net.ali.HsmNodeList;
import standin.StandInHsm;

/** Cluster mode keeps process-wide state, so each cluster test class has a JVM of its own. */
public class ClusterLinkShareTest
{
	private static HsmNodeList nodes(int... curConnect)
	{
		HsmNodeList list = new HsmNodeList();
		for (int c : curConnect) {
			HsmNode n = new HsmNode();
			n.setCurConnect(c);
			list.getNodeList().add(n);
		}
		return list;
	}

	@Test
	public void linksGoToTheNodeWithFewestConnectionsTiesToTheEarlier()
	{
		// First cluster: 5 links over counts 0,0,0 go to nodes 0,1,2,0,1, giving {2,2,1}. Second:
		// totals 1,4,0 send links to node 2, then node 0 (tie 1,4,1), then node 2, then node 0
		// (tie 2,4,2), then node 2, giving {2,0,3}.
		List<long[]> shares = DistributionHsmLinkNumUtil.getEachHsmLinkNum(5, Arrays.asList(nodes(0, 0, 0), nodes(1, 4, 0)));
		assertArrayEquals(new long[] { 2, 2, 1 }, shares.get(0));
		assertArrayEquals(new long[] { 2, 0, 3 }, shares.get(1));
	}

	@Test
	public void aNodeWithoutLinksIsSkippedWithoutShiftingTheOthers() throws Exception
	{
		try (Cluster cluster = new Cluster()) {
			StandInHsm a = cluster.node("127.0.0.2"), b = cluster.node("127.0.0.3"), c = cluster.node("127.0.0.4");
			// 127.0.0.3 is busy and gets no link; 127.0.0.4 must still get its two
			cluster.list("127.0.0.2:1:0", "127.0.0.3:0:9", "127.0.0.4:0:0");
			DemoLib lib = new DemoLib(cluster.config("127.0.0.2", "127.0.0.3", 4));
			try {
				assertEquals(2, lib.comm.getHsms().length);
				assertEquals("127.0.0.4", lib.comm.getHsms()[1].getHost());
				assertTrue(await(() -> a.connectionCount() == 2 && b.connectionCount() == 0 && c.connectionCount() == 2));
			} finally {
				lib.finalize();
			}
		}
	}
}
