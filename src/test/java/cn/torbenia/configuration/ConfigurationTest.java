/*
 * Checks the INI reader, built from text or from a file path, for lookups, typed reads, defaults
 * and list checks, and that a path is read again on each getInstance.
 */
package cn.torbenia.configuration;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.naming.ConfigurationException;

import org.junit.Test;

public class ConfigurationTest
{
	/**
	 * The # inside the sk value and its trailing == are kept as part of the value, while
	 * whole-line # and ; comments are skipped.
	 */
	private static final String TEXT = "# comment\n[GLOBAL]\nworkType = 2\n; other comment\n"
			+ "[HOST1]\nhost = 127.0.0.1,127.0.0.2\nsk = YWJj==#x\nport = abc\n[LOGGER]\nlogsw = error, debug\n";

	@Test
	public void readsTextAndFileWithMissingRules() throws Exception
	{
		File f = File.createTempFile("conf", ".ini");
		f.deleteOnExit();
		Files.write(f.toPath(), TEXT.getBytes("UTF-8"));
		for (Configuration conf : new Configuration[] { Configuration.getInstance(TEXT), new Configuration(f.getPath()) }) {
			assertEquals("127.0.0.1,127.0.0.2", conf.getValue("HOST1", "host"));
			assertEquals("YWJj==#x", conf.getValue("HOST1", "sk"));
			assertEquals(2, conf.getValueInt("GLOBAL", "workType"));
			// A missing section gives null, but a missing key in a present section throws
			// ConfigurationException.
			assertNull(conf.getValue("HOST2", "host"));
			try {
				conf.getValue("HOST1", "timeout");
				fail();
			} catch (ConfigurationException expected) {
			}
			try {
				conf.getValueInt("HOST1", "port");
				fail();
			} catch (ConfigurationException expected) {
			}
			assertEquals("TCP", conf.getValue("HOST1", "socketProtocol", "TCP"));
			assertEquals("d", conf.getValue("HOST9", "x", "d"));
			// The default covers a non-numeric value too: port is "abc", so 8018 comes back.
			assertEquals(8018, conf.getValueInt("HOST1", "port", 8018));
			assertEquals(6, conf.getValueInt("HOST2", "retry", 6));
			// logsw is "error, debug"; the space after the comma does not stop debug from
			// matching.
			assertTrue(conf.existValue("LOGGER", "logsw", "debug"));
			assertFalse(conf.existValue("LOGGER", "logsw", "warn"));
		}
	}

	@Test
	public void readsFileAfreshOnEachCall() throws Exception
	{
		File f = File.createTempFile("conf", ".ini");
		f.deleteOnExit();
		Files.write(f.toPath(), "[GLOBAL]\nworkType = 0\n".getBytes());
		assertEquals(0, Configuration.getInstance(f.getPath()).getValueInt("GLOBAL", "workType"));
		Files.write(f.toPath(), "[GLOBAL]\nworkType = 1\n".getBytes());
		assertEquals(1, Configuration.getInstance(f.getPath()).getValueInt("GLOBAL", "workType"));
	}
}
