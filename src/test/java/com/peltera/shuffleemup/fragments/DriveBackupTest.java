/*
 * Runs the backup and restore preferences with Drive backup turned on. Setup creates the player
 * service, opens MainActivity and then the settings screen through its menu item. Each test fires
 * a preference's click listener, waits for the backup files to appear in the Drive app folder, and
 * deletes the local copies so that a restore can only come from Drive. It then changes values and
 * restores, waiting for the old values to return; a failed download should instead leave values as
 * they are and show a toast.
 */
package com.peltera.shuffleemup.fragments;

import static com.peltera.shuffleemup.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;

import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.activities.MainActivity;
import com.peltera.shuffleemup.database.Mp3DatabaseData;
import com.peltera.shuffleemup.services.MediaPlayerService;
import com.peltera.shuffleemup.utilities.ExportImport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Settings > back up and restore with "Back up to Google Drive" on: the backups go through the
 * Drive app folder (on this build a local folder) and come back from it.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Backups land here after upload; the tests look only for files in it by name.
	 */
	private final File appFolder = new File(context.getFilesDir(), "DriveAppFolder");
	/**
	 * Settings-screen preferences; the app-state preferences below are a separate file, and each
	 * test changes a value in the file it restores.
	 */
	private final SharedPreferences settingPrefs = context.getSharedPreferences("com.peltera.shuffleemup_preferences", 0);
	private final SharedPreferences sharedPrefs = context.getSharedPreferences("ShuffleEmUp_Prefs", 0);
	private ActivityController<MainActivity> controller;
	private SettingsFragment settings;

	@Before
	public void openSettingsWithDriveOn() {
		// Written before MainActivity is built, so the settings screen opens with Drive backup on.
		settingPrefs.edit().putBoolean("backupToGoogleDrive", true).commit();
		Robolectric.buildService(MediaPlayerService.class).create();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		// Idling commits the fragment transaction; without it the tag lookup below returns null.
		shadowOf(Looper.getMainLooper()).idle();
		settings = (SettingsFragment) activity.getFragmentManager().findFragmentByTag("SETTINGS");
	}

	/** The app keeps its fragments in static fields: close the screen as the user would. */
	@After
	public void closeMain() {
		controller.pause().stop().destroy();
	}

	@Test
	public void settingsComeBackFromDrive() throws Exception {
		settingPrefs.edit().putInt("previousTracksRepeat", 75).commit();
		sharedPrefs.edit().putBoolean("shuffle", true).commit();
		click("backupSettings");
		// The upload finishes in the background, so the test polls until both files are in the
		// folder.
		assertTrue(waitFor(() -> new File(appFolder, ExportImport.SETTINGS_BACKUP_FILE.getName()).exists()
				&& new File(appFolder, ExportImport.PREF_BACKUP_FILE.getName()).exists()));
		// Removing the local copies makes the restore read the Drive files.
		ExportImport.SETTINGS_BACKUP_FILE.delete();
		ExportImport.PREF_BACKUP_FILE.delete();
		// Changed after the backup, so only a real restore brings 75 and shuffle back.
		settingPrefs.edit().putInt("previousTracksRepeat", 10).commit();
		sharedPrefs.edit().putBoolean("shuffle", false).commit();

		click("restoreSettings");

		// The restore also finishes asynchronously, hence the wait on both preferences.
		assertTrue(waitFor(() -> settingPrefs.getInt("previousTracksRepeat", 0) == 75 && sharedPrefs.getBoolean("shuffle", false)));
	}

	/** A download that cannot be written restores nothing and says so. */
	@Test
	public void aDownloadThatCannotBeWrittenRestoresNothing() throws Exception {
		settingPrefs.edit().putInt("previousTracksRepeat", 75).commit();
		click("backupSettings");
		assertTrue(waitFor(() -> new File(appFolder, ExportImport.SETTINGS_BACKUP_FILE.getName()).exists()
				&& new File(appFolder, ExportImport.PREF_BACKUP_FILE.getName()).exists()));
		settingPrefs.edit().putInt("previousTracksRepeat", 10).commit();
		// A folder stands where one download is to be written.
		assertTrue(new File(ExportImport.BACKUP_DIRECTORY_DRIVE, ExportImport.PREF_BACKUP_FILE.getName()).mkdirs());

		click("restoreSettings");

		// The failure shows up only as a toast, so the test waits for its text.
		assertTrue(waitFor(() -> context.getString(R.string.problem_restoring_drive).equals(ShadowToast.getTextOfLatestToast())));
		// The value set after the backup stays, so nothing was restored, not even in part.
		assertEquals(10, settingPrefs.getInt("previousTracksRepeat", 0));
	}

	@Test
	public void databaseComesBackFromDrive() throws Exception {
		Mp3DatabaseData mp3DatabaseData = MediaPlayerService.getMp3DatabaseData();
		// A single artist row gives the restore something countable to bring back.
		mp3DatabaseData.insertIntoArtistDatabase("Band", 3, 1, "");
		click("backupDatabase");
		assertTrue(waitFor(() -> new File(appFolder, ExportImport.EXPORTED_DATABASE_FILE.getName()).exists()));
		// Local export removed and the table emptied, so any row that comes back came from the
		// Drive copy.
		ExportImport.EXPORTED_DATABASE_FILE.delete();
		mp3DatabaseData.clearTable("Artist");

		click("restoreDatabase");

		assertTrue(waitFor(() -> mp3DatabaseData.getAllArtistsArray().size() == 1));
		// Index 1 of an artist row holds its name.
		assertEquals("Band", mp3DatabaseData.getAllArtistsArray().get(0)[1]);
	}

	private void click(String key) {
		Preference preference = settings.findPreference(key);
		// Fires the listener directly instead of clicking through the preference screen; a wrong
		// key gives a null preference here.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}
}
