/*
 * Each test writes three tagged songs on two albums in two genres, then starts the app. It drives
 * the screens through the drawer, Back, list taps, a row's popup menu and the search view.
 * assertScreen checks the fragment shown, the toolbar title and the drawer's checked row.
 * MediaPlayerService's static state shows what plays and what is queued. Drawer positions 0 to 6
 * are Now Playing, Queue, Artists, Albums, Songs, Genres and Playlists.
 */
package com.peltera.shuffleemup.activities;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.fragments.AlbumFragment;
import com.peltera.shuffleemup.fragments.AlbumListFragment;
import com.peltera.shuffleemup.fragments.AppScreens;
import com.peltera.shuffleemup.fragments.ArtistListFragment;
import com.peltera.shuffleemup.fragments.GenreFragment;
import com.peltera.shuffleemup.fragments.NowPlayingFragment;
import com.peltera.shuffleemup.fragments.PlaylistsFragment;
import com.peltera.shuffleemup.fragments.QueueFragment;
import com.peltera.shuffleemup.fragments.SearchFragment;
import com.peltera.shuffleemup.fragments.SongFragment;
import com.peltera.shuffleemup.services.MediaPlayerService;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 5, 13, 14 and 16: the drawer, Back, the Songs screens and their row menu, and search, on
 * Ann's album Blue (One, Green; Jazz) and Fred's album Red (Three; Rock), scanned by the app from
 * Music.
 */
public class NavigationTest extends AppScreens {

	/**
	 * The songs are written before start(), so the scan that the class comment names finds all
	 * three.
	 */
	@Before
	public void library() throws Exception {
		song("Ann", "Blue", 1, "One", "Jazz");
		song("Ann", "Blue", 2, "Green", "Jazz");
		song("Fred", "Red", 1, "Three", "Rock");
		start();
	}

	@Test
	public void everyDrawerItemOpensItsScreenWithItsTitleAndHighlight() throws Exception {
		// The app opens on Now Playing with drawer row 0 checked.
		assertScreen(NowPlayingFragment.class, "Now Playing", 0);
		Class<?>[] screens = {NowPlayingFragment.class, QueueFragment.class, ArtistListFragment.class,
				AlbumListFragment.class, SongFragment.class, GenreFragment.class, PlaylistsFragment.class};
		String[] titles = {"Now Playing", "Queue", "Artists", "Albums", "Songs", "Genres", "Playlists"};
		// Counting down from Playlists makes every step a change of screen, and the last open(0)
		// comes back to Now Playing from Queue.
		for (int position = 6; position >= 0; position--) {
			open(position);
			assertScreen(screens[position], titles[position], position);
		}
	}

	@Test
	public void backClosesTheDrawerThenStepsBackToNowPlayingThenLeaves() throws Exception {
		open(2);
		DrawerLayout drawer = main.get().findViewById(R.id.drawer);
		// false opens the drawer at once, without animation.
		drawer.openDrawer(GravityCompat.START, false);
		back();
		// Closing the drawer is animated, so time must pass before isDrawerOpen reads false.
		frames();
		assertFalse(MainActivity.getmNavigationDrawerFragment().isDrawerOpen());
		assertScreen(ArtistListFragment.class, "Artists", 2);
		// The first artist row opens that artist's albums, titled with the artist's name, while
		// the drawer stays checked on Artists.
		tap(R.id.artist_listView, 0);
		assertScreen(AlbumListFragment.class, "Ann", 2);
		back();
		assertScreen(ArtistListFragment.class, "Artists", 2);
		// Back from a drawer screen other than Now Playing returns to Now Playing instead of
		// leaving.
		back();
		assertScreen(NowPlayingFragment.class, "Now Playing", 0);
		assertFalse(main.get().isFinishing());
		// Only Back from Now Playing finishes the activity.
		back();
		assertTrue(main.get().isFinishing());
	}

	@Test
	public void songsAllAndAGenresPlayTheTappedSong() throws Exception {
		open(4);
		// The Songs screen lists titles alphabetically, so row 2 is Three. Tapping a song plays it
		// and switches to Now Playing.
		assertEquals(asList("Green", "One", "Three"), column(R.id.songFragment_listView, R.id.song_listview_title_textView));
		tap(R.id.songFragment_listView, 2);
		assertEquals("Three", MediaPlayerService.getPlayTrack().getTitle());
		// getPlayWhenReady shows that playback was asked to start, not only loaded.
		assertTrue(MediaPlayerService.getMediaPlayer().getPlayWhenReady());
		assertScreen(NowPlayingFragment.class, "Now Playing", 0);
		open(5);
		// Genre row 0 opens the Jazz songs, Green and One, in the Songs screen under drawer row 4.
		// Its rows use a different title view id.
		tap(R.id.genreFragment_listView, 0);
		assertScreen(SongFragment.class, "Songs", 4);
		assertEquals(asList("Green", "One"), column(R.id.songFragment_listView, R.id.genresong_listview_title_textView));
		tap(R.id.songFragment_listView, 1);
		assertEquals("One", MediaPlayerService.getPlayTrack().getTitle());
		assertScreen(NowPlayingFragment.class, "Now Playing", 0);
	}

	@Test
	public void aSongsRowMenuPlaysNextQueuesAndAddsToAPlaylist() throws Exception {
		open(4);
		// Queueing One, putting Green next and queueing Three gives the play list One, Green,
		// Three.
		songMenu(0, R.id.popup_addToQueue);
		songMenu(1, R.id.popup_play_next);
		songMenu(2, R.id.popup_addToQueue);
		assertEquals(asList("One", "Green", "Three"), titles(MediaPlayerService.getPlayList()));
		// Column 2 of the first playlist is read as its file path, and its lines are captured
		// before the song is added.
		File playlist = new File(MediaPlayerService.getMp3DatabaseData().getAllPlaylistsArray().get(0)[2]);
		List<String> lines = FileUtils.readLines(playlist, "UTF-8");
		songMenu(2, R.id.popup_addToPlaylist);
		ListView playlists = ShadowDialog.getLatestDialog().findViewById(R.id.popup_playlist_listview);
		// Dialog row 0 picks the same first playlist that was read above.
		playlists.performItemClick(null, 0, 0);
		// The expected file is the old lines plus the file path of the track titled Three.
		lines.add(MediaPlayerService.getMp3DatabaseData().getMp3(id("Three")).getFilePath());
		assertEquals(lines, FileUtils.readLines(playlist, "UTF-8"));
	}

	@Test
	public void searchSuggestsFromTwoLettersAndTheResultsPlayAndOpen() throws Exception {
		MenuItem item = MainActivity.getmToolbar().getMenu().findItem(R.id.action_search);
		item.expandActionView();
		SearchView search = (SearchView) item.getActionView();
		// One letter brings no suggestions.
		search.setQuery("r", false);
		assertEquals(0, search.getSuggestionsAdapter().getCount());
		search.setQuery("re", false);
		List<String> hints = new ArrayList<>();
		// Column 1 of each suggestion cursor row holds the text shown. For "re" it lists matching
		// artists, albums and titles together, in alphabetical order.
		for (int i = 0; i < search.getSuggestionsAdapter().getCount(); i++) {
			hints.add(((Cursor) search.getSuggestionsAdapter().getItem(i)).getString(1));
		}
		assertEquals(asList("Fred", "Green", "Red", "Three"), hints);

		// Submitting opens the results, and run() lets the search work finish.
		search.setQuery("re", true);
		run();
		// The title echoes the query, and drawer row 0 stays checked.
		assertScreen(SearchFragment.class, "Search results: re", 0);
		assertEquals(asList("Green", "Three"), column(R.id.searchSongs_listView, R.id.song_listview_title_textView));
		assertEquals(asList("Red"), column(R.id.searchAlbums_listView, R.id.album_listview_album_textView));
		// The artist results reuse playlists_name_textView for their row text.
		assertEquals(asList("Fred"), column(R.id.searchArtists_listView, R.id.playlists_name_textView));
		tap(R.id.searchSongs_listView, 0);
		assertEquals("Green", MediaPlayerService.getPlayTrack().getTitle());
		// A tapped album opens AlbumFragment with just its tracks, and Back returns to the
		// results.
		tap(R.id.searchAlbums_listView, 0);
		assertTrue(screen() instanceof AlbumFragment);
		assertEquals(asList("Three"), column(R.id.album_songs_listView, R.id.albumTracks_title_textView));
		back();
		assertTrue(screen() instanceof SearchFragment);
		tap(R.id.searchArtists_listView, 0);
		assertScreen(AlbumListFragment.class, "Fred", 0);
		assertEquals(asList("Red"), column(R.id.album_listView, R.id.album_listview_album_textView));

		// newIntent delivers ACTION_SEARCH as the system would. " Fred " becomes "fred" in the
		// title, so the query is trimmed and lower-cased before searching, and it matches only the
		// song on that artist's album.
		main.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, " Fred "));
		run();
		assertScreen(SearchFragment.class, "Search results: fred", 0);
		assertEquals(asList("Three"), column(R.id.searchSongs_listView, R.id.song_listview_title_textView));
	}

	/** Picks an item of the menu of the Songs screen's row. */
	private void songMenu(int position, int item) throws Exception {
		// A fresh row for the position is built from the adapter and its menu button is clicked.
		// The latest popup's listener is then called directly with the chosen item.
		ListView list = view(R.id.songFragment_listView);
		list.getAdapter().getView(position, null, list).findViewById(R.id.song_menu_imageButton).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
		// run() lets the queue and playlist changes finish before the caller checks them.
		run();
	}

	private void assertScreen(Class<?> type, String title, int highlighted) {
		// This compares exact classes, so a subclass of the expected fragment fails.
		assertEquals(type, screen().getClass());
		assertEquals(title, MainActivity.getmToolbar().getTitle().toString());
		// The drawer fragment's view is the ListView itself, and its checked position is the
		// highlighted row.
		ListView drawer = (ListView) MainActivity.getmNavigationDrawerFragment().getView();
		assertEquals(highlighted, drawer.getCheckedItemPosition());
	}

	/** The system's part of an animation: time passes and the window is drawn. */
	private void frames() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View window = main.get().getWindow().getDecorView();
		// The throwaway bitmap takes the window's size, which must be non-zero for createBitmap,
		// so the window must already be laid out.
		window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void back() throws Exception {
		// onBackPressed stands in for the device's Back key, and run() settles whatever it starts.
		main.get().onBackPressed();
		run();
	}
}
