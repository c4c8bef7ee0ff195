/*
 * Drives the playlist jobs through MainActivity's real UI and checks both the written file and the
 * database row. Setup writes three songs to Music, creates MediaPlayerService and scans, so
 * Recently Added exists as a file and a row before MainActivity opens. Tests work dialogs, popup
 * menus and touches on the list, then call run to drain pending work. The read helper parses a
 * playlist with ParsePlaylist and returns each song's path. The row helper looks the playlist up
 * by file path; its index 1 is the name, 3 the track count and 4 the album art.
 */
package com.peltera.shuffleemup.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.peltera.shuffleemup.Host;
import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.TestMusic;
import com.peltera.shuffleemup.activities.MainActivity;
import com.peltera.shuffleemup.services.MediaPlayerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist jobs as the app joins them, each checked by what ParsePlaylist reads back from the
 * written file and by the playlist's row.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest extends Host {

	private final File music = new File(Environment.getExternalStorageDirectory(), "Music");
	/**
	 * Where the app writes every playlist file, Recently Added included.
	 */
	private final File playlists = new File(Environment.getExternalStorageDirectory(), "ShuffleEmUp/Playlists");
	/**
	 * Absolute paths of Song 1 to Song 3, in the order they were written.
	 */
	private final List<String> songs = new ArrayList<>();
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		for (int i = 1; i <= 3; i++) {
			// Track numbers 1 to 3 follow the loop counter.
			songs.add(TestMusic.mp3(new File(music, "song" + i + ".mp3"), "Artist", "Album", "Song " + i,
					"Rock", i, "2001", 5).getAbsolutePath());
		}
		Robolectric.buildService(MediaPlayerService.class).create();
		// Scans before the activity opens, so the Playlists screen starts with Recently Added.
		scan();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		run();
	}

	/** The app keeps its fragments in static fields: close the screen as the user would. */
	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	@Test
	public void recentlyAddedHoldsTheScannedSongs() throws Exception {
		File recentlyAdded = new File(playlists, "Recently Added.m3u");
		assertEquals(3, read(recentlyAdded).size());
		// containsAll rather than equals, because this test does not fix the order the scan adds
		// them in.
		assertTrue(read(recentlyAdded).containsAll(songs));
		// Index 3 of the row is the track count.
		assertEquals("3", row(recentlyAdded)[3]);
	}

	@Test
	public void aLaterScanPutsItsSongFirstAndKeepsTheOrder() throws Exception {
		File recentlyAdded = new File(playlists, "Recently Added.m3u");
		List<String> before = read(recentlyAdded);
		String song4 = TestMusic.mp3(new File(music, "song4.mp3"), "Artist", "Album", "Song 4", "Rock", 4,
				"2001", 5).getAbsolutePath();

		scan();

		List<String> expected = new ArrayList<>(before);
		// Expected order: the new song first, then the earlier list unchanged.
		expected.add(0, song4);
		assertEquals(expected, read(recentlyAdded));
		// The count rises from 3 to 4 with the later scan.
		assertEquals("4", row(recentlyAdded)[3]);
	}

	@Test
	public void savesTheQueueAsAPlaylist() throws Exception {
		for (String[] song : MediaPlayerService.getMp3DatabaseData().getSongArrayList()) {
			// Column 4 of a song row is its id; every song is queued in row order.
			MainActivity.addToQueue(Long.parseLong(song[4]));
		}
		List<String> expected = new ArrayList<>();
		// When a track is already playing, the saved file is expected to start with it, ahead of
		// the queued songs.
		if (MediaPlayerService.getPlayTrack() != null) {
			expected.add(MediaPlayerService.getPlayTrack().getFilePath());
		}
		expected.addAll(Arrays.asList(songs.get(0), songs.get(1), songs.get(2)));

		AlertDialog dialog = savePlaylistDialog("Road Trip");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		File roadTrip = new File(playlists, "Road Trip.m3u");
		assertEquals(expected, read(roadTrip));
		assertEquals("Road Trip", row(roadTrip)[1]);
		assertEquals(String.valueOf(expected.size()), row(roadTrip)[3]);
		// The album art column holds the path of the playlist's first song.
		assertEquals(expected.get(0), row(roadTrip)[4]);
		// A valid name closes the dialog.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void anEmptyOrTakenNameIsRefused() throws Exception {
		AlertDialog dialog = savePlaylistDialog("");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// An empty name only shows a toast.
		assertEquals(activity.getString(R.string.enter_playlist_name), ShadowToast.getTextOfLatestToast());

		((EditText) dialog.findViewById(R.id.savePlaylist_editText)).setText("Recently Added");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A name that is already taken is refused with the name added to the message.
		assertEquals(activity.getString(R.string.already_playlist) + " Recently Added", ShadowToast.getTextOfLatestToast());

		// After both refusals the dialog stays open, and neither the rows nor the Recently Added
		// file change.
		assertTrue(dialog.isShowing());
		assertEquals(1, MediaPlayerService.getMp3DatabaseData().getAllPlaylistsArray().size());
		assertEquals(3, read(new File(playlists, "Recently Added.m3u")).size());
	}

	@Test
	public void addsASongToAPlaylist() throws Exception {
		File recentlyAdded = new File(playlists, "Recently Added.m3u");
		String path = recentlyAdded.getAbsolutePath();
		List<String> expected = read(recentlyAdded);
		// Adding a song the playlist already holds appends it again, so the expected list ends
		// with a second copy of its second song.
		expected.add(expected.get(1));

		// getIdFromPath returns the matching row; element 0 is the song id.
		MainActivity.addSongToPlaylists(path, Long.parseLong(MediaPlayerService.getMp3DatabaseData()
				.getIdFromPath("Collection", "FilePath", expected.get(1))[0]));

		assertEquals(activity.getString(R.string.song_added_playlist), ShadowToast.getTextOfLatestToast());
		assertEquals(expected, read(recentlyAdded));
		// Three songs plus the added copy gives a count of 4.
		assertEquals("4", row(recentlyAdded)[3]);
	}

	@Test
	public void renamesAPlaylistFromItsMenu() throws Exception {
		File recentlyAdded = new File(playlists, "Recently Added.m3u");
		List<String> expected = read(recentlyAdded);

		// Position 0 is Recently Added, the only playlist so far.
		playlistMenu(0, R.id.playlist_popup_rename);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.savePlaylist_editText)).setText("New Songs");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The rename finishes in pending work, so the file is checked only after run.
		run();

		File renamed = new File(playlists, "New Songs.m3u");
		assertEquals(activity.getString(R.string.playlist_renamed), ShadowToast.getTextOfLatestToast());
		// Renaming moves the file: the old name is gone and the contents stay the same.
		assertFalse(recentlyAdded.exists());
		assertEquals(expected, read(renamed));
		assertEquals("New Songs", row(renamed)[1]);
	}

	@Test
	public void addsAPlaylistIntoAnother() throws Exception {
		File recentlyAdded = new File(playlists, "Recently Added.m3u");
		// Writes a second playlist holding songs 2 and 3.
		CreateM3U.createFile("Two", new ArrayList<>(songs.subList(1, 3)));
		List<String> expected = new ArrayList<>(songs.subList(1, 3));
		// Expected order: Two's own songs, then Recently Added's appended after them.
		expected.addAll(read(recentlyAdded));

		// "Recently Added" sorts first, "Two" second: add the first into the second.
		playlistMenu(0, R.id.playlist_popup_addToPlaylist);
		ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_playlist_listview);
		// Picks the dialog's list item at position 1 to choose the target playlist.
		choices.performItemClick(null, 1, 1);
		run();

		File two = new File(playlists, "Two.m3u");
		assertEquals(activity.getString(R.string.playlist_added), ShadowToast.getTextOfLatestToast());
		assertEquals(expected, read(two));
		// Two songs plus Recently Added's three gives 5.
		assertEquals("5", row(two)[3]);
	}

	@Test
	public void deletesAPlaylistFromItsMenu() throws Exception {
		playlistMenu(0, R.id.playlist_popup_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run();

		assertFalse(new File(playlists, "Recently Added.m3u").exists());
		// Deleting removes both the file and the Playlist row.
		assertFalse(MediaPlayerService.getMp3DatabaseData().alreadyInDatabase("Playlist", "Name", "Recently Added"));
	}

	@Test
	public void dragToReorderRewritesThePlaylist() throws Exception {
		File recentlyAdded = new File(playlists, "Recently Added.m3u");
		List<String> expected = read(recentlyAdded);
		// Moves the first path to second place, which is where the drag below drops it.
		expected.add(1, expected.remove(0));
		DynamicListView list = openPlaylist(recentlyAdded);
		View first = list.getChildAt(0);
		float x = first.getWidth() / 2f;
		// Touch point at the centre of the first row.
		float y = first.getHeight() / 2f;

		touch(list, MotionEvent.ACTION_DOWN, x, y);
		// The long click starts the drag once the down event has set the touch position.
		list.getOnItemLongClickListener().onItemLongClick(list, first, 0, list.getItemIdAtPosition(0));
		for (int step = 1; step <= 10; step++) {
			// Ten moves of 0.15 row heights each, 1.5 rows in all, so the row passes the middle of
			// the second row.
			touch(list, MotionEvent.ACTION_MOVE, x, y + step * first.getHeight() * 0.15f);
		}
		touch(list, MotionEvent.ACTION_UP, x, y + first.getHeight() * 1.5f);
		run();

		assertEquals(expected, read(recentlyAdded));
	}

	@Test
	public void swipeRemovesASongFromThePlaylist() throws Exception {
		File recentlyAdded = new File(playlists, "Recently Added.m3u");
		List<String> expected = read(recentlyAdded);
		expected.remove(1);
		DynamicListView list = openPlaylist(recentlyAdded);
		View second = list.getChildAt(1);
		// Vertical centre of the second row, measured from the list's top.
		float y = second.getTop() + second.getHeight() / 2f;

		touch(list, MotionEvent.ACTION_DOWN, 10, y);
		touch(list, MotionEvent.ACTION_MOVE, second.getWidth() * 0.5f, y);
		// The swipe runs from x 10 to 90% of the row width, far enough to dismiss it.
		touch(list, MotionEvent.ACTION_UP, second.getWidth() * 0.9f, y);
		// Gives the dismiss animation a second on the main looper before the file is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertEquals(expected, read(recentlyAdded));
		// Three songs less the swiped one leaves 2, in both the row and the adapter.
		assertEquals("2", row(recentlyAdded)[3]);
		assertEquals(2, list.getAdapter().getCount());
	}

	/** The play button pressed while the playlist's songs still load leaves its file whole. */
	@Test
	public void playingAPlaylistStillLoadingKeepsItsFile() throws Exception {
		File recentlyAdded = new File(playlists, "Recently Added.m3u");
		List<String> expected = read(recentlyAdded);
		// An executor that drops every task, so the playlist's songs never finish loading.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		activity.onPlaylistSelected(recentlyAdded.getAbsolutePath());
		// Lets the screen come up with its load still pending, then puts the normal executor back.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowPausedAsyncTask.overrideExecutor(null);

		activity.findViewById(R.id.playlists_fab).performClick();
		run();

		assertEquals(expected, read(recentlyAdded));
		// Playback starts from the file's first song although the list never loaded.
		assertEquals(expected.get(0), MediaPlayerService.getPlayTrack().getFilePath());
	}

	/** Opens Now Playing's save dialog and types the name. */
	private AlertDialog savePlaylistDialog(String name) {
		activity.findViewById(R.id.save_playlist_imageButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.savePlaylist_editText)).setText(name);
		return dialog;
	}

	/** Opens the Playlists screen and picks an item of one playlist's menu. */
	private void playlistMenu(int position, int item) throws Exception {
		// Drawer item 6 opens the Playlists screen.
		activity.onNavigationDrawerItemSelected(6);
		run();
		ListView list = (ListView) activity.findViewById(R.id.playlistsFragment_listView);
		// Builds the row's view from the adapter and clicks its menu button, without any scrolling
		// or layout.
		list.getAdapter().getView(position, null, list).findViewById(R.id.playlists_menu_imageButton).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the popup's listener directly with the chosen item.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
	}

	private DynamicListView openPlaylist(File playlist) throws Exception {
		activity.onPlaylistSelected(playlist.getAbsolutePath());
		// Loading the playlist's songs finishes in pending work, so the list is looked up only
		// after run.
		run();
		return (DynamicListView) activity.findViewById(R.id.playlistsSongsFragment_listView);
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// The down time and the event time are the same, and the meta state is 0.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		// Returns the event to the MotionEvent pool once it has been dispatched.
		event.recycle();
	}

	/** The song paths ParsePlaylist reads back from the file. */
	private static List<String> read(File playlist) {
		List<String> paths = new ArrayList<>();
		for (String[] song : new ParsePlaylist(playlist).getAllSongs()) {
			// Index 4 of each parsed song is its file path.
			paths.add(song[4]);
		}
		return paths;
	}

	/** The playlist's row: [_id, Name, FilePath, Tracks, AlbumArt]. */
	private static String[] row(File playlist) {
		// Takes the first of the rows found for this playlist path.
		return MediaPlayerService.getMp3DatabaseData().getOnePlaylistsArray(playlist.getAbsolutePath()).get(0);
	}
}
