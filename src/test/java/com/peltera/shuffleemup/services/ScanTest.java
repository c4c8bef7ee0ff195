/*
 * Runs the Scan and Clean jobs end to end and checks the database and playlist files they leave.
 * Before each test, the scan paths setting is pointed at a Music and a Lists folder under external
 * storage, and MediaPlayerService is created; the assertions read the database through its static
 * getter. Songs are written with TestMusic, or touched as empty files and given tags through the
 * shadow retriever. Each job starts the service with an Intent whose action names the job, and the
 * test then polls until the service has stopped itself and the AsyncTask pool is idle. Only then
 * are the row arrays and the Recently Added file read.
 */
package com.peltera.shuffleemup.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.Host;
import com.peltera.shuffleemup.TestMusic;
import com.peltera.shuffleemup.database.Mp3DatabaseData;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Jobs 3 (Scan) and 4 (Clean) through ScanFilesOnPhoneService started as Android starts it, with
 * MediaPlayerService running as the app always has it; the folder exclusions and the Recently
 * Added cap.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Every folder the tests scan or write is under this directory, including the app's own
	 * ShuffleEmUp/Playlists.
	 */
	private final File storage = Environment.getExternalStorageDirectory();
	private final File music = new File(storage, "Music");

	@Before
	public void startPlayerService() {
		// Two folders joined by commas, with a trailing comma after the last, so the scan covers
		// both the music and the .m3u lists.
		settings.edit().putString("scanPaths", music + "," + new File(storage, "Lists") + ",").commit();
		// Created before any scan so that MediaPlayerService.getMp3DatabaseData has a database for
		// the scan to fill and the test to read.
		Robolectric.buildService(MediaPlayerService.class).create();
	}

	@Test
	public void scanFillsCollectionPlaylistsAndTables() throws Exception {
		File one = TestMusic.mp3(new File(music, "Ann/One.mp3"), "Ann", "Alpha", "One", "Rock", 1, "2001", 3);
		File two = TestMusic.mp3(new File(music, "Ann/Two.mp3"), "Ann", "Alpha", "Two", "Rock", 2, "2001", 3);
		// An empty .m4a file: its title, artist, album and date exist only in the shadow
		// retriever, keyed by this path.
		File three = new File(music, "Bob/three.m4a");
		FileUtils.touch(three);
		ShadowMediaMetadataRetriever.addMetadata(three.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Three");
		ShadowMediaMetadataRetriever.addMetadata(three.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bob");
		ShadowMediaMetadataRetriever.addMetadata(three.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Beta");
		// A two-digit year is no year; the song is added all the same.
		ShadowMediaMetadataRetriever.addMetadata(three.getPath(), MediaMetadataRetriever.METADATA_KEY_DATE, "99");
		// Road lists three lines, but /gone/x.mp3 has no file, so only two of them are songs.
		FileUtils.writeLines(new File(storage, "Lists/Road.m3u"), Arrays.asList(one.getPath(), "/gone/x.mp3", two.getPath()));
		FileUtils.writeLines(new File(storage, "Lists/Mix.m3u8"), Arrays.asList(three.getPath()));

		run("Scan");

		Mp3DatabaseData db = MediaPlayerService.getMp3DatabaseData();
		// Column 0 is the title, and the rows come back in title order: One, Three, Two.
		assertEquals(Arrays.asList("One", "Three", "Two"), column(db.getSongArrayList(), 0));
		// Column 1 is the playlist name; the scan adds Recently Added beside the two list files it
		// found.
		assertEquals(Arrays.asList("Mix", "Recently Added", "Road"), column(db.getAllPlaylistsArray(), 1));
		// Column 3 is the track count: Mix 1, Recently Added 3 (every new song), Road 2 (the
		// missing path is not counted).
		assertEquals(Arrays.asList("1", "3", "2"), column(db.getAllPlaylistsArray(), 3));
		assertEquals(3, recentlyAdded().size());
		assertEquals(Arrays.asList("Ann", "Bob"), column(db.getAllArtistsArray(), 1));
		// Column 2 is the artist's song count: Ann has One and Two, Bob has three.m4a.
		assertEquals(Arrays.asList("2", "1"), column(db.getAllArtistsArray(), 2));
		assertEquals(Arrays.asList("Alpha", "Beta"), column(db.getAllAlbumsArray(), 2));
		assertEquals(7, db.getSearchableArray().size());
		// The builder's one Notification is posted under 101 (progress) and 102 (database); the
		// host keeps it, not a copy, so both show its last text.
		assertFalse((notification(101).flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Notification 102 holds the database-updated text once the scan has ended.
		assertEquals(app.getString(R.string.database_updated), text(notification(102)));

		// A scan that finds nothing new adds nothing and stops.
		run("Scan");
		// Still three rows after the second scan, so known files are not added again.
		assertEquals(3, db.getSongArrayList().size());
	}

	/** A scan started while another runs waits for it, so no song is added twice. */
	@Test
	public void aScanStartedDuringAnotherAddsEachSongOnce() throws Exception {
		for (int i = 0; i < 20; i++) {
			// Twenty files give the scan enough work that the second start command arrives while
			// the first is still running.
			TestMusic.mp3(new File(music, i + ".mp3"), "Ann", "Alpha", "Song " + i, "Rock", i + 1, "2001", 1);
		}
		// The same service gets start ids 1 and 2 for one Scan Intent, the way a second start
		// would reach a running service.
		ScanFilesOnPhoneService service = Robolectric.buildService(ScanFilesOnPhoneService.class, new Intent("Scan"))
				.create().startCommand(0, 1).startCommand(0, 2).get();
		finish(service, "Scan");
		assertEquals(20, MediaPlayerService.getMp3DatabaseData().getSongArrayList().size());
		// One artist row counting 20, not 40, shows that no song was counted by both scans.
		assertEquals(Arrays.asList("20"), column(MediaPlayerService.getMp3DatabaseData().getAllArtistsArray(), 2));
	}

	@Test
	public void cleanDropsRowsWhoseFileIsGone() throws Exception {
		TestMusic.mp3(new File(music, "One.mp3"), "Ann", "Alpha", "One", "Rock", 1, "2001", 3);
		File two = TestMusic.mp3(new File(music, "Two.mp3"), "Ann", "Alpha", "Two", "Rock", 2, "2001", 3);
		run("Scan");
		// delete must return true, proving the file was there to be removed before Clean runs.
		assertTrue(two.delete());

		run("Clean");

		Mp3DatabaseData db = MediaPlayerService.getMp3DatabaseData();
		assertEquals(Arrays.asList("One"), column(db.getSongArrayList(), 0));
		// Ann's count falls from 2 to 1, so Clean updates the artist rows as well as the songs.
		assertEquals(Arrays.asList("1"), column(db.getAllArtistsArray(), 2));
	}

	@Test
	public void ringtoneFoldersAreLeftOutUnlessTheSettingIsOff() throws Exception {
		TestMusic.mp3(new File(music, "Song.mp3"), "Ann", "Alpha", "Song", "Rock", 1, "2001", 1);
		// One song in each of the four folders that the excludeRingtone setting leaves out.
		for (String folder : new String[] {"Ringtones", "Notifications", "Alarms", "Media"}) {
			TestMusic.mp3(new File(music, folder + "/" + folder + ".mp3"), "Ann", "Tones", folder, "Rock", 1, "2001", 1);
		}
		run("Scan");
		// With excludeRingtone unset, only the song outside the four folders is added.
		assertEquals(Arrays.asList("Song"), column(MediaPlayerService.getMp3DatabaseData().getSongArrayList(), 0));

		settings.edit().putBoolean("excludeRingtone", false).commit();
		run("Scan");
		// Once the setting is off, the next scan adds the four skipped songs, listed by title.
		assertEquals(Arrays.asList("Alarms", "Media", "Notifications", "Ringtones", "Song"),
				column(MediaPlayerService.getMp3DatabaseData().getSongArrayList(), 0));
	}

	@Test
	public void recentlyAddedKeepsTheNewestFifty() throws Exception {
		for (int i = 0; i < 50; i++) {
			// Fifty songs fill Recently Added exactly to its cap.
			TestMusic.mp3(new File(music, "Batch/" + i + ".mp3"), "Ann", "Batch", "Song " + i, "Rock", i + 1, "2001", 1);
		}
		run("Scan");
		List<String> first = recentlyAdded();
		assertEquals(50, first.size());

		File newest = TestMusic.mp3(new File(music, "New/New.mp3"), "Ann", "New", "New", "Rock", 1, "2001", 1);
		run("Scan");
		List<String> expected = new ArrayList<>(first.subList(0, 49));
		// The new song goes first and the old list follows in its order, losing its last entry: 1
		// + 49 = 50.
		expected.add(0, newest.getAbsolutePath());
		assertEquals(expected, recentlyAdded());
	}

	/** Starts the service with this action as Android would and runs it until it stops itself. */
	private void run(String action) throws Exception {
		// Flags 0 and start id 1; get returns the service so finish can watch whether it has
		// stopped.
		finish(Robolectric.buildService(ScanFilesOnPhoneService.class, new Intent(action)).create().startCommand(0, 1).get(), action);
	}

	/** Runs the service until it has stopped itself and its tasks are done. */
	private static void finish(ScanFilesOnPhoneService service, String action) throws Exception {
		// Cast so the active count and queue of the shared AsyncTask pool can be read.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Stopping alone is not enough, because a task may still be running or queued; the message
		// names the action if Host.waitFor gives up.
		assertTrue("The " + action + " did not finish", Host.waitFor(() -> shadowOf(service).isStoppedBySelf()
				&& pool.getActiveCount() == 0 && pool.getQueue().isEmpty()));
	}

	private List<String> recentlyAdded() throws Exception {
		// The app's own playlist file, one song path per line.
		return FileUtils.readLines(new File(storage, "ShuffleEmUp/Playlists/Recently Added.m3u"), "UTF-8");
	}

	private Notification notification(int id) {
		// Reads the last notification posted under this id from the shadow NotificationManager.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private static String text(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/**
	 * Picks one index from each row, keeping the order in which the rows came back.
	 */
	private static List<String> column(List<String[]> rows, int column) {
		List<String> values = new ArrayList<>();
		for (String[] row : rows) {
			values.add(row[column]);
		}
		return values;
	}
}
