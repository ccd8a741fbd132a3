package cn.torbenia.logger;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import cn.torbenia.configuration.Configuration;

public class LoggerTest
{
	/** Waits until the file holds the text, for the writer thread. */
	static String await(File f, String text) throws Exception
	{
		for (int i = 0; i < 200; i++) {
			if (f.exists() && new String(Files.readAllBytes(f.toPath())).contains(text))
				break;
			Thread.sleep(20);
		}
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}

	@Test
	public void writesListedLevelsOnly() throws Exception
	{
		File dir = Files.createTempDirectory("log").toFile();
		Logger.getInstance().finalize();
		Logger log = Logger.getInstance(new Configuration("[LOGGER]\nlogPath = " + dir + "\nlogsw = error\n"));
		try {
			log.error("code %d failed", 42);
			log.debug("not written");
			assertTrue(await(new File(dir, "taRecord_Error.log"), "code 42 failed").contains("code 42 failed"));
			assertFalse(new File(dir, "taRecord_Debug.log").exists());
		} finally {
			log.finalize();
		}
	}
}
