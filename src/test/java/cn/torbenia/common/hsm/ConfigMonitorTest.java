package cn.torbenia.common.hsm;

import static cn.torbenia.demo.DemoConf.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import cn.torbenia.demo.DemoLib;
import standin.StandInHsm;

public class ConfigMonitorTest
{
	@Test
	public void anEditedConfigurationFileIsFollowedWithoutARestart() throws Exception
	{
		// checkConfigTime is read in minutes, so this test waits about one minute
		try (StandInHsm a = new StandInHsm("127.0.0.2", 0, "HSM-A"); StandInHsm b = new StandInHsm("127.0.0.3", 0, "HSM-B");
				StandInHsm c = new StandInHsm("127.0.0.4", 0, "HSM-C")) {
			File conf = File.createTempFile("demo", ".ini");
			conf.deleteOnExit();
			String global = "[GLOBAL]\nifCheckConfigModify = true\ncheckConfigTime = 1\n";
			Files.write(conf.toPath(), (global + hosts("linkNum = 1", a, b)).getBytes());
			DemoLib lib = new DemoLib(conf.getPath());
			try {
				assertTrue(uses(lib.comm, "127.0.0.3"));
				// a host name that does not resolve leaves out that section only
				Files.write(conf.toPath(), (global + hosts("linkNum = 1", a, c).replace("[HOST2]",
						"[HOST2]\nhsmModel = demo\nhost = no-such-host.invalid\nport = 1\n[HOST3]")).getBytes());
				// Pushes the modification time 2 s ahead so the rewrite is seen as newer even if
				// both writes fall in the same timestamp.
				conf.setLastModified(System.currentTimeMillis() + 2000);
				for (int i = 0; i < 90 && !(uses(lib.comm, "127.0.0.4") && !uses(lib.comm, "127.0.0.3")); i++)
					Thread.sleep(1000);
				// The new file holds HOST1 on a, HOST2 on the unresolvable name and c renamed
				// HOST3, so a and c are in and b is out.
				assertTrue(uses(lib.comm, "127.0.0.2") && uses(lib.comm, "127.0.0.4") && !uses(lib.comm, "127.0.0.3"));
				assertEquals("00HSM-C", new String(lib.comm.buffSwap("127.0.0.4", "SN".getBytes())));
				assertTrue(await(() -> b.connectionCount() == 0 && a.connectionCount() == 1));
			} finally {
				lib.finalize();
			}
		}
	}
}
