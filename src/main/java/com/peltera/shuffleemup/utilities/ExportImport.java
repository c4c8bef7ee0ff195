package com.peltera.shuffleemup.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.peltera.shuffleemup.database.DBHelper;
import com.peltera.shuffleemup.database.Mp3DatabaseData;
import com.peltera.shuffleemup.services.MediaPlayerService;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Backs up and restores the two preference files and the music database. The backups are kept in
 * ShuffleEmUp/Backup on external storage; files fetched from Google Drive land in its Drive folder
 * under the same names.
 */
public class ExportImport {

	private static final Logger log = Logger.getLogger(ExportImport.class.getSimpleName());

	private static final File BACKUP_DIRECTORY = new File(Environment.getExternalStorageDirectory(), "ShuffleEmUp/Backup");
	public static final File BACKUP_DIRECTORY_DRIVE = new File(BACKUP_DIRECTORY, "Drive");
	public static final File EXPORTED_DATABASE_FILE = new File(BACKUP_DIRECTORY, DBHelper.DB_NAME);
	public static final File EXPORTED_DRIVE_DATABASE_FILE = new File(BACKUP_DIRECTORY_DRIVE, DBHelper.DB_NAME);
	/** Backup of the settings screen's preferences. */
	public static final File SETTINGS_BACKUP_FILE = new File(BACKUP_DIRECTORY, PreferencesInfo.PREFERENCES + ".backup");
	/** Backup of the player's own preferences. */
	public static final File PREF_BACKUP_FILE = new File(BACKUP_DIRECTORY, PreferencesInfo.CUSTOM_PREFERENCES + ".backup");

	/**
	 * Writes both preference files to their backup files.
	 */
	public static void backupSettings() {
		log.info("backupSettings()");
		writePreferences(PreferencesInfo.PREFERENCES, SETTINGS_BACKUP_FILE);
		writePreferences(PreferencesInfo.CUSTOM_PREFERENCES, PREF_BACKUP_FILE);
	}

	/**
	 * Loads both preference files back from the local backup files.
	 */
	public static void restoreSettings() {
		log.info("restoreSettings()");
		readPreferences(SETTINGS_BACKUP_FILE, PreferencesInfo.PREFERENCES);
		readPreferences(PREF_BACKUP_FILE, PreferencesInfo.CUSTOM_PREFERENCES);
	}

	/**
	 * Loads both preference files back from the files downloaded from Google Drive.
	 */
	public static void restoreDriveSettings() {
		log.info("restoreDriveSettings()");
		readPreferences(new File(BACKUP_DIRECTORY_DRIVE, SETTINGS_BACKUP_FILE.getName()), PreferencesInfo.PREFERENCES);
		readPreferences(new File(BACKUP_DIRECTORY_DRIVE, PREF_BACKUP_FILE.getName()), PreferencesInfo.CUSTOM_PREFERENCES);
	}

	/**
	 * Copies the music database to EXPORTED_DATABASE_FILE.
	 */
	public static void exportDatabase() {
		log.info("exportDatabase()");
		try {
			FileUtils.copyFile(MediaPlayerService.getContext().getDatabasePath(DBHelper.DB_NAME), EXPORTED_DATABASE_FILE);
		} catch (Exception e) {
			log.error("Error exporting the database", e);
		}
	}

	/**
	 * Puts the copy in place of the music database. The player's database is closed for the copy
	 * and opened again after it.
	 *
	 * @param backup the database copy
	 */
	public static void restoreDatabase(File backup) {
		log.info("restoreDatabase(...) " + backup);
		Mp3DatabaseData mp3DatabaseData = MediaPlayerService.getMp3DatabaseData();
		mp3DatabaseData.close();
		try {
			FileUtils.copyFile(backup, MediaPlayerService.getContext().getDatabasePath(DBHelper.DB_NAME));
		} catch (Exception e) {
			log.error("Error restoring the database", e);
		} finally {
			mp3DatabaseData.open();
		}
	}

	/**
	 * Writes every value of the preference file to the backup file.
	 */
	private static void writePreferences(String preferences, File file) {
		try (ObjectOutputStream out = new ObjectOutputStream(FileUtils.openOutputStream(file))) {
			out.writeObject(new HashMap<>(MediaPlayerService.getContext()
					.getSharedPreferences(preferences, Context.MODE_PRIVATE).getAll()));
		} catch (Exception e) {
			log.error("Error backing up " + preferences, e);
		}
	}

	/**
	 * Replaces the values of the preference file with those of the backup file.
	 */
	@SuppressWarnings("unchecked")
	private static void readPreferences(File file, String preferences) {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			Map<String, ?> values = (Map<String, ?>) in.readObject();
			SharedPreferences.Editor editor = MediaPlayerService.getContext()
					.getSharedPreferences(preferences, Context.MODE_PRIVATE).edit().clear();
			for (Map.Entry<String, ?> entry : values.entrySet()) {
				Object value = entry.getValue();
				if (value instanceof Boolean) {
					editor.putBoolean(entry.getKey(), (Boolean) value);
				} else if (value instanceof Integer) {
					editor.putInt(entry.getKey(), (Integer) value);
				} else if (value instanceof Long) {
					editor.putLong(entry.getKey(), (Long) value);
				} else if (value instanceof Float) {
					editor.putFloat(entry.getKey(), (Float) value);
				} else if (value instanceof Set) {
					editor.putStringSet(entry.getKey(), (Set<String>) value);
				} else {
					editor.putString(entry.getKey(), (String) value);
				}
			}
			editor.commit();
		} catch (Exception e) {
			log.error("Error restoring " + preferences, e);
		}
	}
}
