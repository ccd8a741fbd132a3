package cn.torbenia.net;

import static cn.torbenia.demo.DemoConf.await;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import cn.torbenia.common.TACryptConst;
import cn.torbenia.configuration.Configuration;
import standin.StandInHsm;

/** The file monitor on named groups; group mode is process-wide, so this class has a JVM of its own. */
public class GroupConfigMonitorTest extends StandInTestBase
{
	private final StandInHsm[] h = new StandInHsm[5];
	private File file;

	private String group(int n, String name, int... hosts)
	{
		String ips = "", ports = "";
		for (int i : hosts) {
			ips += (ips.isEmpty() ? "" : ",") + h[i].getHost();
			ports += (ports.isEmpty() ? "" : ",") + h[i].getPort();
		}
		return "[GROUP" + n + "]\nhsmModel = demo\nname = " + name + "\nhost = " + ips + "\nport = " + ports + "\nlinkNum = 1\ntimeout = 1\n";
	}

	private String hostsOf(String name)
	{
		HsmDriver[] drivers = comm.groupHsms.get(name);
		String[] hosts = new String[drivers.length];
		for (int i = 0; i < hosts.length; i++)
			hosts[i] = drivers[i].getHost();
		Arrays.sort(hosts);
		return String.join(" ", hosts);
	}

	private void change(String conf) throws Exception
	{
		Files.write(file.toPath(), ("[GLOBAL]\nifCheckConfigModify = true\n" + conf).getBytes());
		file.setLastModified(TACryptConst.LAST_MODIFIED_TIME + 2000);
	}

	@Test
	public void addsAndDeletesInSeveralGroupsInOnePass() throws Exception
	{
		for (int i = 0; i < h.length; i++)
			h[i] = keep(new StandInHsm("127.0.0." + (i + 2), 0, "HSM-" + i));
		file = File.createTempFile("groups", ".ini");
		file.deleteOnExit();
		change(group(1, "alpha", 0) + group(2, "beta", 2));
		comm = new Communication("demo", new Configuration(file.getPath()));
		// the monitor as BaseHardLib starts it, polling every 200 ms
		TACryptConst.CONFIG_PATH = file.getPath();
		TACryptConst.LAST_MODIFIED_TIME = file.lastModified();
		Communication.CHECK_CONFIG_TIME = 200;
		Communication.configMonitorThread = new ConfigMonitorThread();
		Communication.configMonitorThread.startCheckConfig(comm);

		change(group(1, "alpha", 0, 1, 4) + group(2, "beta", 2, 3));
		assertTrue(await(() -> hostsOf("alpha").equals("127.0.0.2 127.0.0.3 127.0.0.6") && hostsOf("beta").equals("127.0.0.4 127.0.0.5")));

		// two hosts leave alpha and one leaves beta; their connections close
		change(group(1, "alpha", 0) + group(2, "beta", 2));
		assertTrue(await(() -> hostsOf("alpha").equals("127.0.0.2") && hostsOf("beta").equals("127.0.0.4")));
		assertTrue(await(() -> h[1].connectionCount() == 0 && h[3].connectionCount() == 0 && h[4].connectionCount() == 0));

		// a group the pool does not have yet is left out, the rest of the pass goes on
		change(group(1, "alpha", 0, 1) + group(2, "beta", 2) + group(3, "gamma", 3));
		assertTrue(await(() -> hostsOf("alpha").equals("127.0.0.2 127.0.0.3")));

		// an interrupt stops the monitor
		Thread monitor = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("ConfigMonitorThread"))
				.findFirst().get();
		monitor.interrupt();
		monitor.join(5000);
		assertFalse(monitor.isAlive());
	}
}
