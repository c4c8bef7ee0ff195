/*
 * Checks local backup and restore, working from the settings screen as a user would. Setup scans
 * one song into the database, opens MainActivity, picks Settings from its menu and looks the
 * settings fragment up by its tag. Each click calls a preference's click listener by key and then
 * drains pending work with Host.run. Between backup and restore every test changes or deletes
 * state, so the assertions can only pass if the restore really replaced it.
 */
package com.peltera.shuffleemup.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.Host;
import com.peltera.shuffleemup.TestMusic;
import com.peltera.shuffleemup.activities.MainActivity;
import com.peltera.shuffleemup.database.Mp3DatabaseData;
import com.peltera.shuffleemup.services.MediaPlayerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * Local backup and restore of the settings and of the database from the settings screen (the
 * Drive app folder's way is DriveBackupTest's).
 */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest extends Host {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The default preferences file, named after the package with "_preferences", holds the
	 * settings screen's values.
	 */
	private final SharedPreferences settingPrefs = context.getSharedPreferences("com.peltera.shuffleemup_preferences", 0);
	/**
	 * The app's own store, backed up together with the settings.
	 */
	private final SharedPreferences sharedPrefs = context.getSharedPreferences("ShuffleEmUp_Prefs", 0);
	private ActivityController<MainActivity> controller;
	private PreferenceFragment settings;

	@Before
	public void setUp() throws Exception {
		// One song gives the database a row to back up and then delete.
		TestMusic.mp3(new File(Environment.getExternalStorageDirectory(), "Music/song.mp3"), "Artist", "Album", "Song", "Rock", 1, "2001", 5);
		Robolectric.buildService(MediaPlayerService.class).create();
		// Scans only after the service exists, since the database is reached through it.
		scan();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(controller.get()).clickMenuItem(R.id.action_settings);
		// Lets the fragment transaction from the menu click finish, so the lookup by tag below
		// finds the fragment.
		run();
		settings = (PreferenceFragment) controller.get().getFragmentManager().findFragmentByTag("SETTINGS");
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	@Test
	public void restoreSettingsBringsBackTheBackedUpValues() throws Exception {
		settingPrefs.edit().putInt("previousTracksRepeat", 30).putBoolean("scanOnStartup", true).commit();
		// Values of four types across both files, so restore is checked for each type.
		sharedPrefs.edit().putString("albumPlayMode", "repeatAll").putLong("nowPlayingSong", 7).commit();
		click("backupSettings");
		settingPrefs.edit().putInt("previousTracksRepeat", 99).putBoolean("scanOnStartup", false).commit();
		// addedLater did not exist at backup time.
		sharedPrefs.edit().putString("albumPlayMode", "noRepeat").putLong("nowPlayingSong", 1)
				.putString("addedLater", "x").commit();

		click("restoreSettings");

		assertEquals(30, settingPrefs.getInt("previousTracksRepeat", 0));
		assertTrue(settingPrefs.getBoolean("scanOnStartup", false));
		assertEquals("repeatAll", sharedPrefs.getString("albumPlayMode", null));
		assertEquals(7, sharedPrefs.getLong("nowPlayingSong", 0));
		// The key added after the backup is gone, so restore replaces the file's contents instead
		// of merging into them.
		assertNull(sharedPrefs.getString("addedLater", null));
	}

	@Test
	public void restoreDatabaseBringsBackTheBackedUpRows() throws Exception {
		// Column 4 of a song row is its id.
		long id = Long.parseLong(MediaPlayerService.getMp3DatabaseData().getSongArrayList().get(0)[4]);
		click("backupDatabase");
		assertTrue(ExportImport.EXPORTED_DATABASE_FILE.isFile());
		// Deletes the row straight from the database, without going through the UI.
		assertTrue(Mp3DatabaseData.delete(id));
		assertNull(MediaPlayerService.getMp3DatabaseData().getMp3(id));

		click("restoreDatabase");

		assertNotNull(MediaPlayerService.getMp3DatabaseData().getMp3(id));
	}

	private void click(String key) throws Exception {
		Preference preference = settings.findPreference(key);
		// Calls the listener directly and requires it to report the click as handled; run then
		// finishes any work it started.
		assertTrue(preference.getOnPreferenceClickListener().onPreferenceClick(preference));
		run();
	}
}
