package cn.torbenia.demo;

import java.io.IOException;
import java.net.ServerSocket;

import cn.torbenia.net.Communication;
import cn.torbenia.net.HsmDriver;
import standin.StandInHsm;

/** Test helper: configuration text for the demo model and the stand-ins. */
public final class DemoConf
{
	/** One [HOSTn] section a port on 127.0.0.1, numbered from 1, each with the extra lines given. */
	public static String hosts(String extra, int... ports)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ports.length; i++)
			sb.append(host(i + 1, "127.0.0.1", ports[i], extra));
		return sb.toString();
	}

	/** One [HOSTn] section a stand-in, numbered from 1, each with the extra lines given. */
	public static String hosts(String extra, StandInHsm... hsms)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < hsms.length; i++)
			sb.append(host(i + 1, hsms[i].getHost(), hsms[i].getPort(), extra));
		return sb.toString();
	}

	private static String host(int n, String host, int port, String extra)
	{
		return "[HOST" + n + "]\nhsmModel = demo\nhost = " + host + "\nport = " + port + "\ntimeout = 2\n" + extra + "\n";
	}

	/** Whether one of the pool's drivers is on the host. */
	public static boolean uses(Communication comm, String host)
	{
		for (HsmDriver d : comm.getHsms())
			if (d.getHost().equals(host))
				return true;
		return false;
	}

	/** A loopback port nothing listens on. */
	public static int closedPort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Waits up to 10 s for the condition. */
	public static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
			Thread.sleep(20);
		return condition.getAsBoolean();
	}
}
