/*
 * Base for tests that run the whole app. start() saves the Music folder as the scan path, starts
 * the player service, lets Host run the queued work, scans, and only then builds MainActivity.
 * Subclasses drive the screens with open, tap, longPress, click and play, and read results back
 * through column, text and playing. Each action ends in run(), so posted work and background
 * results have settled before any assertion, and main is shared state set by start() and torn down
 * in close().
 */
package com.peltera.shuffleemup.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peltera.shuffleemup.Host;
import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.TestMusic;
import com.peltera.shuffleemup.activities.MainActivity;
import com.peltera.shuffleemup.data.Mp3s;
import com.peltera.shuffleemup.services.MediaPlayerService;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The program as Splash starts it, on tagged songs in external storage's Music folder: the player
 * service first, the app's own scan of that folder, then MainActivity; Host does the system's
 * part. A tall screen, so every upcoming row is laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public abstract class AppScreens extends Host {

	/**
	 * Set only by start(), so it stays null in a test that never starts the app.
	 */
	protected ActivityController<MainActivity> main;

	protected static File music() {
		return new File(Environment.getExternalStorageDirectory(), "Music");
	}

	/** A 30 s song of 2001 in Music/artist/album. */
	protected static File song(String artist, String album, int track, String title, String genre) throws Exception {
		// Path Music/artist/album/title.mp3, with the given track number, year 2001 and 30 s of
		// audio; three such tracks make a 1:30 album.
		return TestMusic.mp3(new File(music(), artist + "/" + album + "/" + title + ".mp3"),
				artist, album, title, genre, track, "2001", 30);
	}

	protected MainActivity start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("com.peltera.shuffleemup_preferences", Context.MODE_PRIVATE).edit()
				.putString("scanPaths", music().getAbsolutePath()).commit();
		// Started through the application with an empty action, and run() lets it finish before
		// the scan and MainActivity are built.
		app.startService(new Intent(app, MediaPlayerService.class).setAction(""));
		run();
		scan();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		run();
		return main.get();
	}

	@After
	public void close() {
		// Skips teardown when start() never ran.
		if (main != null) {
			// Lifecycle order pause, stop, destroy, so the activity is fully torn down before the
			// next test.
			main.pause().stop().destroy();
		}
	}

	/** Picks a drawer item, as the user does. */
	protected void open(int drawerPosition) throws Exception {
		// The drawer fragment's root view is its ListView, and the position is passed as the row
		// id too.
		ListView drawer = (ListView) main.get().getFragmentManager().findFragmentById(R.id.fragment_drawer).getView();
		drawer.performItemClick(null, drawerPosition, drawerPosition);
		run();
	}

	protected Fragment screen() {
		return main.get().getFragmentManager().findFragmentById(R.id.container);
	}

	protected <T extends View> T view(int id) {
		return main.get().findViewById(id);
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** The text that each row of the list shows in the given view. */
	protected List<String> column(int listId, int textId) {
		ListView list = view(listId);
		List<String> texts = new ArrayList<>();
		// Each row is built through the adapter with no recycled view, so rows lying off screen
		// are read as well.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			texts.add(((TextView) row.findViewById(textId)).getText().toString());
		}
		return texts;
	}

	protected void tap(int listId, int position) throws Exception {
		ListView list = view(listId);
		// A real row view goes with the click, so listeners that inspect the clicked view get one.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		run();
	}

	protected void longPress(int listId, int position) throws Exception {
		ListView list = view(listId);
		// Calls the long-click listener directly rather than simulating a touch.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list),
				position, list.getItemIdAtPosition(position));
		run();
	}

	protected void click(int id) throws Exception {
		view(id).performClick();
		run();
	}

	/** Plays the song with this title as a tap in a song list does. */
	protected void play(String title) throws Exception {
		// Same entry point a song-list tap uses, fed the Mp3s loaded by id from the database.
		main.get().onSongSelectedSong(MediaPlayerService.getMp3DatabaseData().getMp3(id(title)));
		run();
	}

	protected static long id(String title) {
		// Title sits at index 0 and the id, as text, at index 4; the first row with a matching
		// title wins.
		for (String[] song : MediaPlayerService.getMp3DatabaseData().getSongArrayList()) {
			if (song[0].equals(title)) {
				return Long.parseLong(song[4]);
			}
		}
		// Fails the test naming the missing title instead of returning a bogus id.
		throw new AssertionError("no song " + title);
	}

	protected static String playing() {
		return MediaPlayerService.getPlayTrack().getTitle();
	}

	protected static List<String> titles(List<Mp3s> songs) {
		List<String> titles = new ArrayList<>();
		for (Mp3s song : songs) {
			titles.add(song.getTitle());
		}
		return titles;
	}
}
