package cn.torbenia.common.hsm;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import standin.StandInHsm;

/**
 * Test helper: stand-ins on several loopback addresses sharing one port, as the nodes of a
 * cluster, and the cluster-list JSON they answer.
 */
class Cluster implements AutoCloseable
{
	final int port;
	final List<StandInHsm> nodes = new ArrayList<StandInHsm>();

	Cluster() throws Exception
	{
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
	}

	StandInHsm node(String ip) throws Exception
	{
		StandInHsm h = new StandInHsm(ip, port, "HSM-" + ip);
		nodes.add(h);
		return h;
	}

	/** Every node answers this list: ip:role:curConnect entries. */
	void list(String... entries)
	{
		for (StandInHsm h : nodes)
			h.setClusterList(json(entries));
	}

	static String json(String... entries)
	{
		StringBuilder json = new StringBuilder("{\"clusterList\":[");
		for (int i = 0; i < entries.length; i++) {
			String[] e = entries[i].split(":");
			json.append(i > 0 ? "," : "").append("{\"ip\":\"").append(e[0]).append("\",\"role\":").append(e[1])
					.append(",\"curConnect\":").append(e[2]).append('}');
		}
		return json.append("]}").toString();
	}

	String config(String master, String slaver, int totalLinkNum)
	{
		// MASTER host may hold a comma-separated list, as the cluster tests pass; SLAVER gets the
		// single host given.
		return "[GLOBAL]\nheartBeatInterval = 1\n[MASTER]\nhsmModel = demo\nhost = " + master + "\nport = " + port
				+ "\ntimeout = 2\ntotalLinkNum = " + totalLinkNum + "\n[SLAVER]\nhost = " + slaver + "\n";
	}

	@Override
	public void close() throws Exception
	{
		for (StandInHsm h : nodes)
			h.close();
	}
}
