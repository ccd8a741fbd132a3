/*
 * Exercises the Logger against a fresh temporary folder in each test. fresh finalizes the shared
 * instance and rebuilds it from an inline [LOGGER] section, the test logs some lines, and await
 * polls the output file because a writer thread appends to it asynchronously. The tests cover
 * filtering by logsw, collapsing of repeated lines into a count, size-based rotation with a backup
 * limit, a stderr report when the folder disappears, and console output. Each test finalizes the
 * logger in finally, so the next fresh call starts from a new singleton.
 */
package cn.torbenia.logger;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

import cn.torbenia.common.TACryptConst;
import cn.torbenia.configuration.Configuration;

public class LoggerTest
{
	/** Waits until the file holds the text, for the writer thread. */
	static String await(File f, String text) throws Exception
	{
		// Polls up to 200 times at 20 ms, about four seconds, and then returns whatever the file
		// holds even if the text never appeared, so the caller's assertion reports the real
		// content.
		for (int i = 0; i < 200; i++) {
			if (f.exists() && new String(Files.readAllBytes(f.toPath())).contains(text))
				break;
			Thread.sleep(20);
		}
		// A file that was never created gives an empty string rather than an exception.
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}

	@Test
	public void writesListedLevelsOnly() throws Exception
	{
		File dir = Files.createTempDirectory("log").toFile();
		Logger log = fresh(dir, "logsw = error\n");
		try {
			log.error("code %d failed", 42);
			log.debug("not written");
			assertTrue(await(new File(dir, "taRecord_Error.log"), "code 42 failed").contains("code 42 failed"));
			// Debug is not listed in logsw, so its file is never created.
			assertFalse(new File(dir, "taRecord_Debug.log").exists());
		} finally {
			log.finalize();
		}
	}

	private static Logger fresh(File dir, String settings) throws Exception
	{
		// Finalizing the current instance first lets getInstance build a new logger from the given
		// configuration, instead of handing back the one a previous test left behind.
		Logger.getInstance().finalize();
		return Logger.getInstance(new Configuration("[LOGGER]\nlogPath = " + dir + "\n" + settings));
	}

	@Test
	public void repeatsCollapseIntoACount() throws Exception
	{
		File dir = Files.createTempDirectory("log").toFile();
		Logger log = fresh(dir, "logsw = warn, error");
		try {
			for (int i = 0; i < 50; i++)
				Logger.appendWarn("same line");
			Logger.appendWarn("other line");
			String text = await(new File(dir, "taRecord_Warn.log"), "other line");
			// Fifty identical warnings in a row must produce a count marker and fewer than 50
			// copies of the line; waiting for the different line gives the writer time to flush
			// the count.
			assertTrue(text, text.contains("Repeted "));
			// split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
			// number of occurrences.
			assertTrue(text.split("same line", -1).length - 1 < 50);
		} finally {
			log.finalize();
		}
	}

	@Test
	public void filesRotateAtMaxFileLengthKeepingBackupNum() throws Exception
	{
		File dir = Files.createTempDirectory("log").toFile();
		// With MaxFileLength = 1 and BackupNum = 2, the assertions expect each rotated backup to
		// exceed 1024 bytes and no -3 file, so at most two backups survive.
		Logger log = fresh(dir, "logsw = error\nMaxFileLength = 1\nBackupNum = 2");
		try {
			for (int burst = 0; burst < 5; burst++) {
				for (int i = 0; i < 30; i++)
					log.error("burst %d line %d of a rotating log file", burst, i);
				// The pause after each burst lets the writer thread drain its queue and rotate
				// before the next burst arrives.
				Thread.sleep(100);
			}
			assertTrue(await(new File(dir, "taRecord_Error.log-2"), "line").length() > 1024);
			assertTrue(new File(dir, "taRecord_Error.log-1").length() > 1024);
			assertFalse(new File(dir, "taRecord_Error.log-3").exists());
		} finally {
			log.finalize();
		}
	}

	@Test
	public void aRotationThatCannotReopenTheFileIsReportedOnStandardErrorAndTheWriterGoesIdle() throws Exception
	{
		File dir = Files.createTempDirectory("log").toFile();
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		Logger log = fresh(dir, "logsw = error\nMaxFileLength = 1");
		try {
			System.setErr(new PrintStream(captured, true));
			// Removing the folder after the logger has opened its file makes the reopen that
			// follows a rotation fail.
			for (File f : dir.listFiles())
				f.delete();
			dir.delete();
			for (int i = 0; i < 30; i++)
				log.error("line %d of a log whose folder is gone", i);
			for (int i = 0; i < 200 && !captured.toString().contains("FileNotFoundException"); i++)
				Thread.sleep(20);
			assertTrue(captured.toString().contains("FileNotFoundException"));
			// The writer thread is found by the name of the level it serves, here error.
			Thread writer = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("error")).findFirst().get();
			boolean idle = false;
			for (int i = 0; i < 100 && !idle; i++) {
				// A timed wait is taken as the idle state after the failure, as opposed to a
				// thread that has died or keeps running.
				idle = writer.getState() == Thread.State.TIMED_WAITING;
				Thread.sleep(20);
			}
			assertTrue(idle);
		} finally {
			System.setErr(err);
			log.finalize();
		}
	}

	@Test
	public void consoleOutputGoesToStandardOutput() throws Exception
	{
		File dir = Files.createTempDirectory("log").toFile();
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		Logger log = fresh(dir, "logsw = error");
		try {
			// LOG_OUTPUT_TYPE is a process-wide static, so finally puts it back along with
			// System.out.
			TACryptConst.LOG_OUTPUT_TYPE = TACryptConst.LOG_OUTPUT_TO_CONSOLE;
			System.setOut(new PrintStream(captured, true));
			log.error("to the console");
			for (int i = 0; i < 200 && !captured.toString().contains("to the console"); i++)
				Thread.sleep(20);
		} finally {
			System.setOut(out);
			TACryptConst.LOG_OUTPUT_TYPE = TACryptConst.LOG_OUTPUT_TO_LOG_FILE;
			log.finalize();
		}
		// The check runs after finalize has stopped the logger; File.length is 0 whether the error
		// file is empty or was never created.
		assertTrue(captured.toString().contains("to the console"));
		assertEquals(0, new File(dir, "taRecord_Error.log").length());
	}
}
