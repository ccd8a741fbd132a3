package cn.torbenia.net.ali;

/**
 * One node of an HSM cluster list: its address, role (1 = primary) and current connection count.
 */
public class HsmNode {
	private String ip;
	private int role;
	private int curConnect;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public int getCurConnect() {
		return curConnect;
	}

	public void setCurConnect(int curConnect) {
		this.curConnect = curConnect;
	}

	@Override
	public String toString() {
		return "{ip=" + ip + ", role=" + role + ", curConnect=" + curConnect + "}";
	}
}
