/*
 * Logs any exception that kills a thread through one shared logger; getInstance lazily builds the
 * single handler under the class lock.
 */
package cn.torbenia.net.heartbeat;

import cn.torbenia.logger.Logger;

/**
 * 子线程的异常监控
 * 
 */
public class DeadThreadWacther implements Thread.UncaughtExceptionHandler {

	private static DeadThreadWacther instance = null;

	private Logger loggerInstance = null;

	public static synchronized DeadThreadWacther getInstance(Logger loggerInstance) {
		if (DeadThreadWacther.instance == null) {
			DeadThreadWacther.instance = new DeadThreadWacther();
			instance.loggerInstance = loggerInstance;
		}
		// A later call only fills a still-missing logger, so the first non-null logger is kept.
		if (instance.loggerInstance == null) {
			if (loggerInstance != null) {
				instance.loggerInstance = loggerInstance;
			}
		}
		return DeadThreadWacther.instance;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// With no logger set, the exception is dropped.
		if (loggerInstance != null) {
			loggerInstance.error(e, "UncaughtException found in Thread<%s>, restarting...", t.getName()); 
		}
	}

}
