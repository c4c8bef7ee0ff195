/*
 * Wraps a SharedPreferences editor so writes reach it unchanged, while each commit also tells
 * BackupManager that the data changed so a backup can be scheduled. Put, remove and clear forward
 * to the wrapped editor and return this wrapper for chaining. apply and putStringSet throw
 * instead.
 */
package com.peltera.shuffleemup.utilities;

import android.app.backup.BackupManager;
import android.content.SharedPreferences.Editor;

import java.util.Set;

import org.apache.log4j.Logger;

public class CloudBackedEditor implements Editor {

	private final Editor editor;
	private final BackupManager backupManager;
	private static final Logger log = Logger.getLogger(CloudBackedEditor.class
			.getSimpleName());
	private ConfigureLog4J configureLog4J = new ConfigureLog4J();
	
	public CloudBackedEditor(Editor editor, BackupManager backupManager) {
		this.editor = editor;
		this.backupManager = backupManager;
	}

	@Override
	public void apply() {
		// Throws so that every save has to go through commit, the only path that notifies the
		// backup manager.
		throw new UnsupportedOperationException(
				"UnsupportedOperationException");
	}

	@Override
	public Editor clear() {
		editor.clear();
		return this;
	}

	@Override
	public boolean commit() {
		log.info("commit()");
		boolean commit = editor.commit();
		// dataChanged is called whether or not the commit succeeded, and the commit result is
		// still returned to the caller.
		backupManager.dataChanged();
		return commit;
	}

	@Override
	public Editor putBoolean(String key, boolean value) {
		editor.putBoolean(key, value);
		return this;
	}

	@Override
	public Editor putFloat(String key, float value) {
		editor.putFloat(key, value);
		return this;
	}

	@Override
	public Editor putInt(String key, int value) {
		editor.putInt(key, value);
		return this;
	}

	@Override
	public Editor putLong(String key, long value) {
		editor.putLong(key, value);
		return this;
	}

	@Override
	public Editor putString(String key, String value) {
		editor.putString(key, value);
		return this;
	}

	@Override
	public Editor putStringSet(String key, Set<String> values) {
		throw new UnsupportedOperationException("Just a tutorial");
	}

	@Override
	public Editor remove(String key) {
		editor.remove(key);
		return this;
	}

}
