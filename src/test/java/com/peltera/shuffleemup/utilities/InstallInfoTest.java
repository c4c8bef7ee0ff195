/*
 * Checks InstallInfo's trial window, using the install time kept under the key skippedSong as
 * epoch seconds in a string. CheckInstallDate records the time on first run and returns whether
 * the trial is still on.
 */
package com.peltera.shuffleemup.utilities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * InstallInfo's trial days: the first run records the install time, and the trial lasts through
 * the fifteenth whole day.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallInfoTest {

	/**
	 * Seconds in an hour, because the stored time is in seconds.
	 */
	private static final long HOUR = 3600;
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
			.getSharedPreferences("ShuffleEmUp_Prefs", Context.MODE_PRIVATE);
	private final InstallInfo installInfo = new InstallInfo(prefs, prefs.edit(), RuntimeEnvironment.getApplication());

	@Test
	public void firstRunRecordsTheInstallTime() {
		long before = System.currentTimeMillis() / 1000;
		assertTrue(installInfo.CheckInstallDate());
		long installed = Long.parseLong(prefs.getString("skippedSong", null));
		assertTrue(installed >= before && installed <= System.currentTimeMillis() / 1000);
	}

	@Test
	public void trialEndsOnceSixteenWholeDaysHavePassed() {
		// 383 hours is 15 days and 23 hours, still inside the trial.
		installedHoursAgo(16 * 24 - 1);
		assertTrue(installInfo.CheckInstallDate());
		// 385 hours is 16 days and 1 hour, past it.
		installedHoursAgo(16 * 24 + 1);
		assertFalse(installInfo.CheckInstallDate());
	}

	private void installedHoursAgo(long hours) {
		// Seeds the install time directly, the same way CheckInstallDate stores it.
		prefs.edit().putString("skippedSong", String.valueOf(System.currentTimeMillis() / 1000 - hours * HOUR)).commit();
	}
}
