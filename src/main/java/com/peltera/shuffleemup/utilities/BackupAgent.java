/*
 * Backs up and restores two preference files through the Android backup framework. onCreate
 * registers one SharedPreferencesBackupHelper per file, each under its own key. onBackup and
 * onRestore only log, then hand the work to BackupAgentHelper, which runs those helpers.
 * getFilesDir is redirected to the folder that holds the app database.
 */
package com.peltera.shuffleemup.utilities;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.peltera.shuffleemup.database.DBHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.apache.log4j.Logger;

public class BackupAgent extends BackupAgentHelper {

	private static final Logger log = Logger.getLogger(BackupAgent.class
			.getSimpleName());
	private ConfigureLog4J configureLog4J = new ConfigureLog4J();
	public final String PACKAGE_NAME = "com.peltera.shuffleemup";
	private File databaseDir = new File(Environment.getDataDirectory()
			+ "/data/" + PACKAGE_NAME + "/databases");
	public final String DATABASE_BACKUP_KEY = "database";

	@Override
	public void onCreate() {
		log.info("onCreate()");

		// The base setup runs first, then the helpers are added, so both are in place before any
		// backup or restore is dispatched to them.
		super.onCreate();

		SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(
				this, PreferencesInfo.PREFERENCES);
		addHelper(PreferencesInfo.HELPER_KEY, helper);

		SharedPreferencesBackupHelper customHelper = new SharedPreferencesBackupHelper(
				this, PreferencesInfo.CUSTOM_PREFERENCES);
		addHelper(PreferencesInfo.CUSTOM_HELPER_KEY, customHelper);
	}

	@Override
	public File getFilesDir() {
		// Resolves the path of the DBHelper.DB_NAME database and returns its parent, so code
		// asking this agent for its files directory gets the databases folder instead.
		File path = getDatabasePath(DBHelper.DB_NAME);
		return path.getParentFile();
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) throws IOException {
		log.info("onBackup(...)");
		super.onBackup(oldState, data, newState);
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,
			ParcelFileDescriptor newState) throws IOException {
		log.info("onRestore called");
		super.onRestore(data, appVersionCode, newState);
	}

	private static void copyFile(File src, File dst) throws IOException {
		FileChannel inChannel = new FileInputStream(src).getChannel();
		FileChannel outChannel = new FileOutputStream(dst).getChannel();
		try {
			// Copies the whole source, from position 0 to its current size; the finally block
			// closes both channels even when the transfer throws.
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} finally {
			if (inChannel != null) {
				inChannel.close();
			}
			if (outChannel != null) {
				outChannel.close();
			}
		}
	}
}
