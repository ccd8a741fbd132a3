package cn.torbenia.net.ali;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares a link count over the nodes of each cluster.
 */
public class DistributionHsmLinkNumUtil {

	/**
	 * For each cluster, the links given to each node in node order (0: no driver for that node).
	 * The totalLinkNum links go out one at a time to the node with the fewest connections so far
	 * (curConnect plus links given), ties to the earlier node.
	 */
	public static List<long[]> getEachHsmLinkNum(int totalLinkNum, List<HsmNodeList> hsmInfo) {
		List<long[]> result = new ArrayList<long[]>();
		for (HsmNodeList cluster : hsmInfo) {
			List<HsmNode> nodes = cluster.getNodeList();
			long[] links = new long[nodes.size()];
			for (int given = 0; given < totalLinkNum && links.length > 0; given++) {
				int least = 0;
				for (int i = 1; i < links.length; i++) {
					if (nodes.get(i).getCurConnect() + links[i] < nodes.get(least).getCurConnect() + links[least]) {
						least = i;
					}
				}
				links[least]++;
			}
			result.add(links);
		}
		return result;
	}
}
