package com.peltera.shuffleemup.utilities;

import android.content.Context;

import org.apache.log4j.Logger;

/**
 * Logs an uncaught exception through log4j, so it lands in the bug report log, then hands it on
 * to the handler that was the default before this one was installed.
 */
public class Log4jExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final Logger log = Logger.getLogger(Log4jExceptionHandler.class.getSimpleName());
	private final Thread.UncaughtExceptionHandler previousHandler;

	/**
	 * The context is not needed and may be null. Installed again and again, a new handler hands on
	 * to what the installed one handed on to, never to another Log4jExceptionHandler, so each
	 * exception is logged once.
	 *
	 * @param context
	 */
	public Log4jExceptionHandler(Context context) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current instanceof Log4jExceptionHandler) {
			current = ((Log4jExceptionHandler) current).previousHandler;
		}
		previousHandler = current;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		log.error("Uncaught exception in thread " + thread.getName(), ex);
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		}
	}
}
