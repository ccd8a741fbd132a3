/*
 * Static, process-wide logging front end: initialize or resetConfigure read the LOGGER section of
 * a Configuration, work out a directory and size limits, and open a NoteQueue for each of the
 * error, debug and warn levels that the logsw item enables. Every logging method, instance or
 * static, returns at once when its level's queue is null. Otherwise it reads the calling class and
 * method from the stack, builds one line through messageFormat and offers it to the queue, whose
 * own thread writes it out. All state is static and shared, so the object from getInstance only
 * reaches the same queues. When initialize gets a null configuration it opens no queue, and every
 * log call is then dropped.
 */
package cn.torbenia.logger;

import cn.torbenia.common.inf.ErrorCodesInf;
import cn.torbenia.configuration.Configuration;
import cn.torbenia.kits.Forms;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.UnknownFormatConversionException;

import javax.naming.ConfigurationException;

public class Logger {
	// 日志单态对象
	private static Logger log = null;
	// 是否初始化
	private static boolean isInitialized = false;
	// 时间显示模式
	private final static String datePattern = "yyyy-MM-dd HH:mm:ss ";
	// 日志开关对象,=null表示禁止启动日志
	private static LogSW logsw = null;

	// 配置信息域名.
	private final static String cfgDomain = "LOGGER";
	// 配置项
	private final static String cfgItemMaxFileLength = "MaxFileLength";
	/**
	 * When this item is absent, the decoded classpath root is used instead.
	 */
	private final static String cfgItemLogPath = "logPath";
	/**
	 * A level's queue is opened only when existValue reports that level's keyword under this item.
	 */
	private final static String cfgItemLogSW = "logsw";

	private final static String cfgItemBackupNum = "BackupNum";

	// error,debug,warn的配置关键字
	private final static String cfgKeyWordError = "error";
	/**
	 * Each keyword also becomes the name of that level's writer thread.
	 */
	private final static String cfgKeyWordDebug = "debug";
	private final static String cfgKeyWordWarn = "warn";

	// 最大日志文件长度,缺省是160M
	private final static int defaultMaxFileLength = 160 * 1024 * 1024;
	private final static int defaultBackupFileNum = 6;

	/**
	 * Limit in bytes handed to each new queue; the configured value is in units of 1024 bytes, so
	 * 2048 gives 2097152.
	 */
	private static int maxFileLength = defaultMaxFileLength;
	private static int backupFileNum = defaultBackupFileNum;

	/**
	 * Backslashes are turned into '/' and a non-empty path gets a trailing '/' before the file
	 * names below are appended to it.
	 */
	private static String filePath = "";

	/**
	 * Fixed file name per level, placed under filePath.
	 */
	private final static String fileError = "taRecord_Error.log";
	private final static String fileDebug = "taRecord_Debug.log";
	private final static String fileWarn = "taRecord_Warn.log";

	/**
	 * Runs once: later calls return true without rereading conf, so resetConfigure is the way to
	 * apply a new configuration.
	 */
	public static synchronized boolean initialize(Configuration conf) {
		if (isInitialized)
			return isInitialized;

		// 开始初始化
		if (logsw == null) {
			// First use creates the holder with every level off; the path is cleared so it is
			// worked out again below.
			logsw = new LogSW();
			filePath = null;
		}

		// 读取/初始化配置信息
		if (conf == null) {
			maxFileLength = defaultMaxFileLength;
		} else {
			// 读取日志文件的最大长度
			try {
				// A missing item keeps the 160 MB default.
				maxFileLength = conf.getValueInt(cfgDomain,
						cfgItemMaxFileLength) * 1024;
			} catch (ConfigurationException e) {
				maxFileLength = defaultMaxFileLength;
			}
			// 读取轮换区日志文件数量
			backupFileNum = conf.getValueInt(cfgDomain, cfgItemBackupNum,
					defaultBackupFileNum);

			// 读取日志文件存放的绝对路径
			try {
				filePath = conf.getValue(cfgDomain, cfgItemLogPath);
			} catch (ConfigurationException e) {
				filePath = null;
			}

		}

		// Fallback is the classpath root as a URL path, decoded so escapes such as %20 become
		// spaces; a null resource or a decoding error lands in the catch and selects the working
		// directory.
		if (filePath == null || filePath.equals("")) {
			try {
				filePath = URLDecoder.decode(Logger.class
						.getResource("/").getPath(), "UTF-8");
			} catch (Exception e) {
				filePath = "./";
			}
		}

		// Example: C:\logs becomes C:/logs and then C:/logs/; a path that already ends in '/' is
		// left as it is.
		filePath = filePath.replace("\\", "/");
		if (filePath.lastIndexOf("/") < filePath.length() - 1) {
			filePath = filePath + "/";
		}

		// NoteQueue.getInstance returns null when the file cannot be created, which leaves that
		// level off.
		if (conf != null && conf.existValue(cfgDomain, cfgItemLogSW, cfgKeyWordError)) {
			logsw.errorQ = NoteQueue.getInstance(cfgKeyWordError, filePath
					+ fileError, maxFileLength, backupFileNum);
		}
		if (conf != null && conf.existValue(cfgDomain, cfgItemLogSW, cfgKeyWordDebug)) {
			logsw.debugQ = NoteQueue.getInstance(cfgKeyWordDebug, filePath
					+ fileDebug, maxFileLength, backupFileNum);
		}
		if (conf != null && conf.existValue(cfgDomain, cfgItemLogSW, cfgKeyWordWarn)) {
			logsw.warnQ = NoteQueue.getInstance(cfgKeyWordWarn, filePath
					+ fileWarn, maxFileLength, backupFileNum);
		}

		isInitialized = true;
		return isInitialized;
	}

	/**
	 * Only the first call's conf is used; later calls return the existing object and ignore their
	 * argument.
	 */
	public synchronized static Logger getInstance(Configuration conf) {
		if (log == null) {
			log = new Logger();
			// initialize does nothing if it already ran through a direct call, in which case that
			// earlier call decided the configuration.
			initialize(conf);
			return log;
		}

		return log;
	}

	public synchronized static Logger getInstance() {
		// A first call through here initializes with no configuration, which opens no level.
		return Logger.getInstance(null);
	}

	/**
	 * Each append method drops the text when its level is off; since no args are passed,
	 * messageFormat doubles every '%' in the property dump so String.format prints it literally.
	 */
	public static void noteProperties() {
		Properties properties = System.getProperties();
		// The properties go to every open level.
		Logger.appendDebug(properties.toString());
		Logger.appendError(properties.toString());
		Logger.appendWarn(properties.toString());
	}

	/**
	 * 重新设置Logger的配置信息，如果从配置中删除了一个日志类型，对应的管道也会随之关闭
	 * 
	 * @param conf
	 */
	public synchronized static void resetConfigure(Configuration conf) {
		// conf must be non-null, as it is dereferenced without a check. Unlike initialize, this
		// rereads every setting each time it is called.
		if (logsw == null) {
			logsw = new LogSW();
		}
		// 定义临时的变量
		int maxFileLength = 0;
		// The static fields stay untouched until all three settings have been computed into these
		// locals.
		try {
			maxFileLength = conf.getValueInt(cfgDomain, cfgItemMaxFileLength) * 1024;
		} catch (ConfigurationException e) {
			maxFileLength = defaultMaxFileLength;
		}
		int backupFileNum = conf.getValueInt(cfgDomain, cfgItemBackupNum,
				defaultBackupFileNum);
		String filePath = null;
		try {
			filePath = conf.getValue(cfgDomain, cfgItemLogPath);
		} catch (ConfigurationException e) {
			filePath = null;
		}
		// 读取日志文件存放的绝对路径
		if (filePath == null) {
			// Only a missing path falls back here. An empty configured value is kept, and since
			// its length minus one is -1 no '/' is appended, so the files land in the working
			// directory.
			try {
				filePath = URLDecoder.decode(Logger.class
						.getResource("/").getPath(), "UTF-8");
			} catch (Exception e) {
				filePath = "./";
			}
		}
		filePath = filePath.replace("\\", "/");
		if (filePath.lastIndexOf("/") < filePath.length() - 1) {
			filePath = filePath + "/";
		}

		boolean enabled = false;

		Logger.maxFileLength = maxFileLength;
		Logger.backupFileNum = backupFileNum;
		Logger.filePath = filePath;

		// 判断是否需要打开error类型管道，先关闭原有管道，如果需要则重新建立队列
		enabled = conf.existValue(cfgDomain, cfgItemLogSW, cfgKeyWordError);
		// The field is cleared before finalize so that appenders reading it next skip this level
		// instead of offering to a queue that is stopping. finalize only sets the exit flag; the
		// old thread then writes a closing line with its count of unwritten entries and closes its
		// file.
		if (logsw.errorQ != null) {
			NoteQueue tmpQ = logsw.errorQ;
			logsw.errorQ = null;
			tmpQ.finalize();
		}

		// Creating the new queue first rotates the file at that path, so the log written before
		// the reset moves to its -1 copy.
		if (enabled) {
			logsw.errorQ = NoteQueue.getInstance(cfgKeyWordError, Logger.filePath
					+ fileError, Logger.maxFileLength, Logger.backupFileNum);
		}

		// 判断是否需要打开debug类型管道，先关闭原有管道，如果需要则重新建立队列
		enabled = conf.existValue(cfgDomain, cfgItemLogSW, cfgKeyWordDebug);
		if (logsw.debugQ != null) {
			NoteQueue tmpQ = logsw.debugQ;
			logsw.debugQ = null;
			tmpQ.finalize();
		}

		if (enabled) {
			logsw.debugQ = NoteQueue.getInstance(cfgKeyWordDebug, Logger.filePath
					+ fileDebug, Logger.maxFileLength, Logger.backupFileNum);
		}
		// 判断是否需要打开warn类型管道，先关闭原有管道，如果需要则重新建立队列
		enabled = conf.existValue(cfgDomain, cfgItemLogSW, cfgKeyWordWarn);
		if (logsw.warnQ != null) {
			NoteQueue tmpQ = logsw.warnQ;
			logsw.warnQ = null;
			tmpQ.finalize();
		}
		if (enabled) {
			logsw.warnQ = NoteQueue.getInstance(cfgKeyWordWarn, Logger.filePath
					+ fileWarn, Logger.maxFileLength, Logger.backupFileNum);
		}
		// Each reset records the system properties in every level that is now open.
		noteProperties();
	}

	// *************************************************************************
	// 实例方法
	// *************************************************************************
	public synchronized void updateConfigure(Configuration conf) {
		// resetConfigure also creates the holder when needed, so conf must be non-null here as
		// well.
		if (logsw == null) {
			logsw = new LogSW();
		}
		resetConfigure(conf);
	}

	@Override
	public void finalize() {

		// Clearing the static state makes every logging method return at its null check until
		// initialize or getInstance runs again; the writer threads of queues already open are not
		// touched here.
		log = null;

		isInitialized = false;

		logsw = null;

	}

	// ----------------------------------------------------------------------------------------------------------------
	// error 日志写入error队列
	// ----------------------------------------------------------------------------------------------------------------
	public void error(int errorCode, String formater, Object... args) {

		// stack[0] is this method, so stack[1] is the direct caller whose class and method name go
		// into the line; a shorter trace falls back to "unknown".
		if (logsw == null || logsw.errorQ == null)
			return;
		StackTraceElement[] stack = new Throwable().getStackTrace();
		if (null != stack && stack.length >= 2) {
			logsw.errorQ.offer(messageFormat("ERROR[" + errorCode + "] ",
					stack[1].getClassName(), stack[1].getMethodName(), formater,
					args));
		} else {
			logsw.errorQ.offer(messageFormat("ERROR[" + errorCode + "] ",
					"unknown", "unknown", formater, args));
		}
	}

	/**
	 * Static form of error(int, ...) for callers without an instance; it produces the same line.
	 */
	public static void appendError(int errorCode, String formater,
			Object... args) {

		if (logsw == null || logsw.errorQ == null)
			return;
		StackTraceElement[] stack = new Throwable().getStackTrace();
		if (null != stack && stack.length >= 2) {
			logsw.errorQ.offer(messageFormat("ERROR[" + errorCode + "] ",
					stack[1].getClassName(), stack[1].getMethodName(), formater,
					args));
		} else {
			logsw.errorQ.offer(messageFormat("ERROR[" + errorCode + "] ",
					"unknown", "unknown", formater, args));
		}
	}

	/**
	 * errorCode must be non-null, since its toString is called directly; that text appears in
	 * brackets after ERROR.
	 */
	public void error(ErrorCodesInf errorCode, String formater, Object... args) {
		if (logsw == null || logsw.errorQ == null)
			return;
		StackTraceElement[] stack = new Throwable().getStackTrace();
		if (null != stack && stack.length >= 2) {
			logsw.errorQ.offer(messageFormat(
					"ERROR[" + errorCode.toString() + "] ",
					stack[1].getClassName(), stack[1].getMethodName(), formater,
					args));
		} else {
			logsw.errorQ.offer(messageFormat(
					"ERROR[" + errorCode.toString() + "] ", "unknown",
					"unknown", formater, args));
		}
	}

	/**
	 * Static form of the ErrorCodesInf variant, with the same non-null requirement.
	 */
	public static void appendError(ErrorCodesInf errorCode, String formater,
			Object... args) {
		if (logsw == null || logsw.errorQ == null)
			return;
		StackTraceElement[] stack = new Throwable().getStackTrace();
		if (null != stack && stack.length >= 2) {
			logsw.errorQ.offer(messageFormat(
					"ERROR[" + errorCode.toString() + "] ",
					stack[1].getClassName(), stack[1].getMethodName(), formater,
					args));
		} else {
			logsw.errorQ.offer(messageFormat(
					"ERROR[" + errorCode.toString() + "] ", "unknown",
					"unknown", formater, args));
		}
	}

	// 错误打印
	public void error(String formater, Object... args) {
		// Without a code the prefix is just ERROR followed by the caller.
		if (logsw == null || logsw.errorQ == null)
			return;
		StackTraceElement[] stack = new Throwable().getStackTrace();
		if (null != stack && stack.length >= 2) {
			logsw.errorQ.offer(messageFormat("ERROR ", stack[1].getClassName(),
					stack[1].getMethodName(), formater, args));
		} else {
			logsw.errorQ.offer(messageFormat("ERROR ", "unknown", "unknown",
					formater, args));
		}
	}

	/**
	 * 更新error缓冲区.为多线程提供的错误操作日志
	 * 
	 * @param formater
	 * @param args
	 */
	public static void appendError(String formater, Object... args) {
		if (logsw == null || logsw.errorQ == null)
			return;
		StackTraceElement[] stack = new Throwable().getStackTrace();
		if (null != stack && stack.length >= 2) {
			logsw.errorQ.offer(messageFormat("ERROR ", stack[1].getClassName(),
					stack[1].getMethodName(), formater, args));
		} else {
			logsw.errorQ.offer(messageFormat("ERROR ", "unknown", "unknown",
					formater, args));
		}
	}

	// ----------------------------------------------------------------------------------------------------------------
	// warn 日志写入warn队列
	// ----------------------------------------------------------------------------------------------------------------
	/**
	 * 更新warn日志区,为多线程提供的警告操作日志
	 * 
	 * @param formater
	 * @param args
	 */
	public static void appendWarn(String formater, Object... args) {
		// Warn has only this static entry point; its lines carry the WARN prefix.
		if (logsw == null || logsw.warnQ == null)
			return;
		StackTraceElement[] stack = new Throwable().getStackTrace();
		if (null != stack && stack.length >= 2) {
			logsw.warnQ.offer(messageFormat("WARN ", stack[1].getClassName(),
					stack[1].getMethodName(), formater, args));
		} else {
			logsw.warnQ.offer(messageFormat("WARN ", "unknown", "unknown",
					formater, args));
		}
	}

	/**
	 * 更新所有日志区
	 * 
	 * @param formater
	 * @param args
	 */
	public static void appendProperties(String formater, Object... args) {
		// The line is built once with empty genre, class and method, so after the thread name it
		// reads " :, " and then the text. The same string goes to every open level, and it is
		// formatted even when no level is open.
		String msg = messageFormat("", "", "", formater, args);
		if (logsw != null && logsw.errorQ != null)
			logsw.errorQ.offer(msg);
		if (logsw != null && logsw.debugQ != null)
			logsw.debugQ.offer(msg);
		if (logsw != null && logsw.warnQ != null)
			logsw.warnQ.offer(msg);
	}

	// 错误打印
	public void error(Throwable cause, String formater, Object... args) {
		// cause must be non-null, as getStackTrace prints it directly. The formatted line already
		// ends with CRLF, so the trace starts on its own line and one more newline follows it.
		if (logsw == null || logsw.errorQ == null)
			return;
		StackTraceElement[] stack = new Throwable().getStackTrace();
		String msg = "";
		if (null != stack && stack.length >= 2) {
			msg = messageFormat("ERROR ", stack[1].getClassName(),
					stack[1].getMethodName(), formater, args);
		} else {
			msg = messageFormat("ERROR ", "unknown", "unknown", formater, args);
		}
		msg = msg + getStackTrace(cause) + "\n";
		logsw.errorQ.offer(msg);
	}

	/**
	 * 更新error缓冲区.为多线程提供的错误操作日志
	 * 
	 * @param formater
	 * @param args
	 */
	public static void appendError(Throwable cause, String formater,
			Object... args) {
		if (logsw == null || logsw.errorQ == null)
			return;
		StackTraceElement[] stack = new Throwable().getStackTrace();
		String msg = "";
		if (null != stack && stack.length >= 2) {
			msg = messageFormat("ERROR ", stack[1].getClassName(),
					stack[1].getMethodName(), formater, args);
		} else {
			msg = messageFormat("ERROR ", "unknown", "unknown", formater, args);
		}
		msg = msg + getStackTrace(cause) + "\n";
		logsw.errorQ.offer(msg);
	}

	/**
	 * printStackTrace writes the exception, its frames and its cause chain into an in-memory
	 * buffer, which is returned as one string.
	 */
	private static String getStackTrace(Throwable throwable) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);
		throwable.printStackTrace(pw);
		return sw.getBuffer().toString();
	}

	// ----------------------------------------------------------------------------------------------------------------
	// debug 日志写入debug队列
	// ----------------------------------------------------------------------------------------------------------------
	public void debug(String formater, Object... args) {
		// Debug lines use the DEBUG prefix followed by two spaces.
		if (logsw == null || logsw.debugQ == null)
			return;
		StackTraceElement[] stack = new Throwable().getStackTrace();
		if (null != stack && stack.length >= 2) {
			logsw.debugQ.offer(messageFormat("DEBUG  ", stack[1].getClassName(),
					stack[1].getMethodName(), formater, args));
		} else {
			logsw.debugQ.offer(messageFormat("DEBUG  ", "unknown", "unknown",
					formater, args));
		}
	}

	/**
	 * 更新debug缓冲区
	 * 
	 * @param formater
	 * @param args
	 */
	public static void appendDebug(String formater, Object... args) {
		if (logsw == null || logsw.debugQ == null)
			return;
		StackTraceElement[] stack = new Throwable().getStackTrace();
		if (null != stack && stack.length >= 2) {
			logsw.debugQ.offer(messageFormat("DEBUG  ", stack[1].getClassName(),
					stack[1].getMethodName(), formater, args));
		} else {
			logsw.debugQ.offer(messageFormat("DEBUG  ", "unknown", "unknown",
					formater, args));
		}
	}

	private static String messageFormat(String genre, String className,
			String method, String formater, Object... args) {
		// Layout: date, "<thread> ", genre, class ":" method ", ", then the caller's text and
		// CRLF.
		StringBuilder sbMessage = new StringBuilder(256);
		sbMessage.append(getDate());

		sbMessage.append("<");
		sbMessage.append(Thread.currentThread().getName());

		sbMessage.append("> ");

		sbMessage.append(genre);
		sbMessage.append(className);
		sbMessage.append(":");
		sbMessage.append(method);
		sbMessage.append(", ");

		// offset counts which argument the next placeholder will take.
		int idx = 0;
		int offset = 0;
		// The prefix can contain '%' from a thread, class or method name; each lone one is doubled
		// so String.format prints it. charAt(idx + 1) stays in range because the prefix ends with
		// ", ".
		while ((idx = sbMessage.indexOf("%", idx)) >= 0) {
			if (sbMessage.charAt(idx + 1) == '%') {
				idx += 2;
			} else {
				sbMessage.insert(idx, '%');
				idx += 2;
			}
		}

		// When the first loop ends, idx is -1, which indexOf treats as 0, so the second loop
		// rescans from the start and steps over the pairs just made.
		sbMessage.append(formater);

		while ((idx = sbMessage.indexOf("%", idx)) >= 0) {
			// Surplus placeholders are escaped. With formater "id=%s rate=50%" and one argument,
			// %s takes it and offset becomes 1; the final '%' then finds offset 1 >= 1 and becomes
			// "%%", so the output reads "id=a rate=50%".
			if (sbMessage.length() > idx + 1
					&& sbMessage.charAt(idx + 1) == '%') {
				idx += 2;
			} else if (offset >= args.length) {
				sbMessage.insert(idx, '%');
				idx += 2;
			} else {
				// 检测类型匹配
				switch (sbMessage.charAt(idx + 1)) {
				case 's':
					// A byte array given for %s is replaced in args by its hex text inside
					// "[HEX:...]", which String.format then prints; the caller's args array is
					// changed in place.
					if (args[offset] instanceof byte[]) {
						args[offset] = "[HEX:"
								+ Forms.byteToHexString((byte[]) args[offset])
								+ "]";
					}
					break;
				default:
					break;
				}
				offset++;
				idx++;
			}
		}
		sbMessage.append("\r\n");
		String newForm = sbMessage.toString();
		// Only UnknownFormatConversionException falls back to the raw template, doubled '%' and
		// all; other format errors, such as %d given a String, are thrown to the logging caller.
		try {
			return String.format(newForm, args);
		} catch (UnknownFormatConversionException e) {
			return newForm;
		}
	}

	/**
	 * 以指定模式读取当前时间
	 * 
	 * style:"yyyy-MM-dd HH:mm:ss "
	 */
	private static ThreadLocal<SimpleDateFormat> dateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat(datePattern));

	/**
	 * SimpleDateFormat is not thread-safe, so each thread formats with its own instance from the
	 * ThreadLocal above.
	 */
	static String getDate() {
		return dateFormat.get().format(new Date());
	}
}
