package cn.torbenia.demo;

import java.io.IOException;
import java.net.ServerSocket;

import standin.StandInHsm;

/** Test helper: configuration text for the demo model and the stand-ins. */
public final class DemoConf
{
	/** One [HOSTn] section a port, numbered from 1, each with the extra lines given. */
	public static String hosts(String extra, int... ports)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ports.length; i++) {
			sb.append("[HOST").append(i + 1).append("]\nhsmModel = demo\nhost = 127.0.0.1\nport = ").append(ports[i])
					.append("\ntimeout = 2\n").append(extra).append('\n');
		}
		return sb.toString();
	}

	public static int[] ports(StandInHsm... hsms)
	{
		int[] ports = new int[hsms.length];
		for (int i = 0; i < hsms.length; i++)
			ports[i] = hsms[i].getPort();
		return ports;
	}

	/** A loopback port nothing listens on. */
	public static int closedPort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Waits up to 5 s for the condition. */
	public static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++)
			Thread.sleep(20);
		return condition.getAsBoolean();
	}
}
