package cn.torbenia.net.ali;

/**
 * A cluster list as one host reported it: that host, the nodes, and their sorted addresses
 * joined with '&'.
 */
public class HsmClusterListInfo {
	private String currentMasterHost;
	private HsmNodeList hsmNodeList;
	private String srcHsmData;

	public String getCurrentMasterHost() {
		return currentMasterHost;
	}

	public void setCurrentMasterHost(String currentMasterHost) {
		this.currentMasterHost = currentMasterHost;
	}

	public HsmNodeList getHsmNodeList() {
		return hsmNodeList;
	}

	public void setHsmNodeList(HsmNodeList hsmNodeList) {
		this.hsmNodeList = hsmNodeList;
	}

	public String getSrcHsmData() {
		return srcHsmData;
	}

	public void setSrcHsmData(String srcHsmData) {
		this.srcHsmData = srcHsmData;
	}
}
