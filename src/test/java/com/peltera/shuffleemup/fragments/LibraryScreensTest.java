/*
 * Library screens on four songs over two artists and albums, written before start() so the first
 * scan finds them. Tests pick drawer positions the way the user does: 1 for the queue, 2 for
 * artists, 5 for genres and 6 for playlists. Then they tap or long-press rows and check both the
 * lists shown and the player service's static state: current track, upcoming queue, previously
 * played and album mode.
 */
package com.peltera.shuffleemup.fragments;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.activities.MainActivity;
import com.peltera.shuffleemup.services.MediaPlayerService;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Jobs 11, 12, 14 and 15: the Queue, Artists -> albums -> album, Genres and Playlists screens, on
 * Ann's album Blue (tracks One, Two, Three; Jazz) and Bob's album Red (Four; Rock).
 */
public class LibraryScreensTest extends AppScreens {

	/**
	 * Three tracks on one album give the album screen 3 tracks and 1:30 (3 × 30 s).
	 */
	private void library() throws Exception {
		song("Ann", "Blue", 1, "One", "Jazz");
		song("Ann", "Blue", 2, "Two", "Jazz");
		song("Ann", "Blue", 3, "Three", "Jazz");
		song("Bob", "Red", 1, "Four", "Rock");
		start();
	}

	@Test
	public void artistsOpenTheirAlbumsAndAnAlbumPlaysTheTappedTrack() throws Exception {
		library();
		open(2);
		// Artists are listed by name, each with its own track count.
		assertEquals(asList("Ann", "Bob"), column(R.id.artist_listView, R.id.playlists_name_textView));
		assertEquals(asList("Tracks: 3", "Tracks: 1"), column(R.id.artist_listView, R.id.playlists_tracks_textView));
		tap(R.id.artist_listView, 0);
		assertEquals(asList("Blue"), column(R.id.album_listView, R.id.album_listview_album_textView));
		tap(R.id.album_listView, 0);
		assertEquals(asList("One", "Two", "Three"), column(R.id.album_songs_listView, R.id.albumTracks_title_textView));
		// Album header fields: album, artist, year 2001 from the tag, track count, and total
		// length 3 × 30 s = 1:30.
		assertEquals(asList("Blue", "Ann", "2001", "3", "1:30"), asList(text(R.id.album_album_textView),
				text(R.id.album_artist_textView), text(R.id.album_year_textView), text(R.id.album_tracks_textView),
				text(R.id.album_length_textView)));
		// Position 1 is the album's second track, so that is the one that plays.
		tap(R.id.album_songs_listView, 1);
		assertEquals("Two", playing());
		assertTrue(MediaPlayerService.getMediaPlayer().getPlayWhenReady());
		assertTrue(screen() instanceof NowPlayingFragment);
	}

	@Test
	public void artistsScannedLaterShowWhenTheArtistsScreenOpensAgain() throws Exception {
		library();
		open(2);
		// A song written after the screen opened shows up once a new scan runs and the screen is
		// opened again, listed in name order.
		song("Cid", "Green", 1, "Five", "Pop");
		scan();
		open(2);
		assertEquals(asList("Ann", "Bob", "Cid"), column(R.id.artist_listView, R.id.playlists_name_textView));
	}

	@Test
	public void theAlbumButtonPlaysTheWholeAlbumInAlbumMode() throws Exception {
		library();
		play("Four");
		// Queues the playing song behind itself, so the queue holds exactly one entry to watch.
		MainActivity.addToQueue(id("Four"));
		// Pressed before the album's tracks have loaded, the button leaves the queue as it is.
		List<Runnable> loads = new ArrayList<>();
		// The executor keeps AsyncTask work instead of running it, so the album's tracks stay
		// unloaded.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		main.get().onAlbumSelected("Ann", "Blue");
		// Lets the album screen appear while its load is still held back.
		shadowOf(Looper.getMainLooper()).idle();
		// Puts the default executor back so later tasks run normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		click(R.id.album_fab);
		assertEquals(asList("Four"), titles(MediaPlayerService.getPlayList()));
		// Running the held loads fills the album, and run() settles their results before the
		// second press.
		loads.forEach(Runnable::run);
		run();
		click(R.id.album_fab);
		assertEquals("One", playing());
		// Album mode replaces the queue: the first track plays and moves to previously played, and
		// the rest follow in track order.
		assertEquals(asList("Two", "Three"), titles(MediaPlayerService.getPlayList()));
		assertEquals(asList("One"), titles(MediaPlayerService.getPreviousPlayed()));
		assertTrue(MediaPlayerService.isAlbumMode());
		assertTrue(screen() instanceof NowPlayingFragment);
		// Upcoming rows show "track. title" in the view with this id.
		assertEquals(asList("2. Two", "3. Three"), column(R.id.upcomingListview, R.id.playlist_item_artist_textView));
	}

	@Test
	public void longPressesPlayATrackNextOrQueueAnAlbumAndLeaveAlbumMode() throws Exception {
		library();
		main.get().onAlbumSelected("Ann", "Blue");
		run();
		click(R.id.album_fab);
		main.get().onAlbumSelected("Ann", "Blue");
		run();
		// Long-pressing the third track puts it at the front of the queue, even though it is
		// already queued, and album mode ends.
		longPress(R.id.album_songs_listView, 2);
		assertEquals(asList("Three", "Two", "Three"), titles(MediaPlayerService.getPlayList()));
		assertFalse(MediaPlayerService.isAlbumMode());
		assertTrue(screen() instanceof NowPlayingFragment);
		main.get().onAlbumSelected("Bob", "Red");
		run();
		// A long press on the album button appends that album's tracks to the end and leaves the
		// current song playing.
		view(R.id.album_fab).performLongClick();
		run();
		assertEquals(asList("Three", "Two", "Three", "Four"), titles(MediaPlayerService.getPlayList()));
		assertEquals("One", playing());
		assertTrue(screen() instanceof NowPlayingFragment);
	}

	@Test
	public void genresShowTheirTrackCountsAndOpenTheirSongs() throws Exception {
		library();
		open(5);
		assertEquals(asList("Jazz", "Rock"), column(R.id.genreFragment_listView, R.id.genre_genre_textView));
		assertEquals(asList("Tracks: 3", "Tracks: 1"), column(R.id.genreFragment_listView, R.id.genre_tracks_textView));
		tap(R.id.genreFragment_listView, 0);
		// A genre's songs are sorted by title, so Three comes before Two.
		assertEquals(asList("One", "Three", "Two"),
				column(R.id.songFragment_listView, R.id.genresong_listview_title_textView));
	}

	@Test
	public void theQueueShowsPlayedAndUpcomingSongsAndPlaysTheTappedOne() throws Exception {
		library();
		play("One");
		// Playing Two moves One to previously played, and the queue screen then lists previous,
		// current and upcoming in that order.
		play("Two");
		MainActivity.addToQueue(id("Three"));
		open(1);
		assertEquals(asList("One", "Two", "Three"), column(R.id.queueFragment_listView, R.id.playlists_songs_title_textView));
		// Row 2 is the queued song; tapping it plays it and leaves the upcoming list empty.
		tap(R.id.queueFragment_listView, 2);
		assertEquals("Three", playing());
		assertEquals(Collections.emptyList(), MediaPlayerService.getPlayList());
		assertTrue(screen() instanceof NowPlayingFragment);
	}

	@Test
	public void aPlaylistOpensWithItsSongsAndItsButtonPlaysIt() throws Exception {
		library();
		File road = new File(music(), "Road.m3u");
		// A path that is not in the library and a line that is not a song are both dropped, so the
		// playlist counts 3 and keeps the file's order.
		FileUtils.writeLines(road, asList(path("Three"), "/gone/Nothing.mp3", "notes.txt", path("One"), path("Two")));
		// The new scan is what picks up the .m3u file.
		scan();
		open(6);
		// Found by name rather than a fixed row, since other playlists can be listed too.
		int row = column(R.id.playlistsFragment_listView, R.id.playlists_name_textView).indexOf("Road");
		assertEquals("Tracks: 3", column(R.id.playlistsFragment_listView, R.id.playlists_tracks_textView).get(row));
		tap(R.id.playlistsFragment_listView, row);
		assertEquals(asList("Three", "One", "Two"),
				column(R.id.playlistsSongsFragment_listView, R.id.playlists_songs_title_textView));
		click(R.id.playlists_fab);
		// The button plays the first song and queues the rest, and it also records the playlist
		// file as currentPlaylist.
		assertEquals("Three", playing());
		assertEquals(asList("One", "Two"), titles(MediaPlayerService.getPlayList()));
		assertEquals(road.getAbsolutePath(), MediaPlayerService.getSharedPrefs().getString("currentPlaylist", null));
		assertTrue(screen() instanceof NowPlayingFragment);
	}

	private static String path(String title) {
		// Paths come from the database, so they match exactly what the scanner stored.
		return MediaPlayerService.getMp3DatabaseData().getMp3(id(title)).getFilePath();
	}
}
