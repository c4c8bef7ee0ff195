package com.peltera.shuffleemup.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** Track lengths as the lists and Now Playing show them, and the seek bar's 0-100 scale. */
	@Test
	public void timeTextAndSeekBarArithmetic() {
		assertEquals("3:35", TimeConverter.currentDuration(215000));
		assertEquals("0:09", TimeConverter.currentDuration(9999));
		assertEquals("1:02:05", TimeConverter.currentDuration(3725000));

		TimeConverter timeConverter = new TimeConverter();
		assertEquals(25, (int) timeConverter.getProgressPercentage(53750, 215000));
		// Before a track is prepared its length is not known: the bar stays at 0.
		assertEquals(0, (int) timeConverter.getProgressPercentage(1000, 0));
		assertEquals(53750, timeConverter.progressToSeekBar(25, 215000));
	}

	/** A commit through the cloud-backed preferences stores the value and asks for a backup. */
	@Test
	public void cloudBackedCommitReachesBackupManager() {
		SharedPreferences settingPrefs = context.getSharedPreferences("ShuffleEmUp_Prefs", Context.MODE_PRIVATE);
		BackupManager backupManager = new BackupManager(context);
		CloudBackedSharedPreferences cloudPreferences = new CloudBackedSharedPreferences(settingPrefs, backupManager);
		assertFalse(shadowOf(backupManager).isDataChanged());

		assertTrue(cloudPreferences.edit().putBoolean("firstLoad", false).commit());

		assertFalse(settingPrefs.getBoolean("firstLoad", true));
		assertFalse(cloudPreferences.getBoolean("firstLoad", true));
		assertEquals(1, shadowOf(backupManager).getDataChangedCount());
	}

	/** Splash's values are read back by the next start's instance and are never stored readable. */
	@Test
	public void secureValuesSurviveANewInstanceEncrypted() {
		new SecurePreferences(context, "preferences", "a key", true).put("fullVersion", "true");

		SecurePreferences nextStart = new SecurePreferences(context, "preferences", "a key", true);
		assertEquals("true", nextStart.getString("fullVersion"));
		assertNull(nextStart.getString("prefDeviceId"));

		Map<String, ?> stored = context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getAll();
		assertEquals(1, stored.size());
		for (Map.Entry<String, ?> entry : stored.entrySet()) {
			assertFalse(entry.getKey().contains("fullVersion"));
			assertFalse(String.valueOf(entry.getValue()).contains("true"));
		}
		// Another key cannot read it.
		assertNull(new SecurePreferences(context, "preferences", "another key", true).getString("fullVersion"));
	}
}
