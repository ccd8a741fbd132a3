/*
 * Wraps the nodes of one cluster. The list starts empty and mutable, so callers can add nodes
 * through getNodeList.
 */
package cn.torbenia.net.ali;

import java.util.ArrayList;
import java.util.List;

/**
 * The nodes of one HSM cluster.
 */
public class HsmNodeList {
	private List<HsmNode> nodeList = new ArrayList<HsmNode>();

	public List<HsmNode> getNodeList() {
		return nodeList;
	}

	public void setNodeList(List<HsmNode> nodeList) {
		// Replaces the list reference itself; later changes go to the given list.
		this.nodeList = nodeList;
	}

	@Override
	public String toString() {
		return nodeList.toString();
	}
}
