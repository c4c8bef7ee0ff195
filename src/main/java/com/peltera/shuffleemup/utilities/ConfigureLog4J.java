/*
 * Points log4j at a bug-report log file under ShuffleEmUp/Logs on external storage, logging
 * everything from DEBUG up while org.apache loggers report only errors.
 */
package com.peltera.shuffleemup.utilities;

import android.os.Environment;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;

public class ConfigureLog4J {

	/** Configures log4j */
	public static void configure() {
		LogConfigurator logConfigurator = new LogConfigurator();
		logConfigurator
				.setFileName(Environment.getExternalStorageDirectory()
						+ File.separator
						+ "ShuffleEmUp/Logs"
						+ File.separator + "ShuffleEmUpBugReport.log");
 		logConfigurator.setRootLevel(Level.DEBUG);
		logConfigurator.setMaxBackupSize(10);
		logConfigurator.setLevel("org.apache", Level.ERROR);
		try {
			// A failure here is printed and swallowed, so callers carry on without file logging.
			logConfigurator.configure();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
