package com.peltera.shuffleemup.activities;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.SearchManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.TestMusic;
import com.peltera.shuffleemup.fragments.AlbumFragment;
import com.peltera.shuffleemup.fragments.AlbumListFragment;
import com.peltera.shuffleemup.fragments.ArtistListFragment;
import com.peltera.shuffleemup.fragments.GenreFragment;
import com.peltera.shuffleemup.fragments.NowPlayingFragment;
import com.peltera.shuffleemup.fragments.PlaylistsFragment;
import com.peltera.shuffleemup.fragments.QueueFragment;
import com.peltera.shuffleemup.fragments.SearchFragment;
import com.peltera.shuffleemup.fragments.SongFragment;
import com.peltera.shuffleemup.services.MediaPlayerService;
import com.peltera.shuffleemup.services.ScanFilesOnPhoneService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Jobs 5, 13, 14 and 16: the drawer, Back, the Songs screens and search, on Ann's album Blue
 * (One, Green; Jazz) and Fred's album Red (Three; Rock), scanned by the app from Music.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	private final List<Service> services = new ArrayList<>();
	private ActivityController<MainActivity> main;

	@Before
	public void start() throws Exception {
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		TestMusic.mp3(new File(music, "Ann/Blue/One.mp3"), "Ann", "Blue", "One", "Jazz", 1, "2001", 30);
		TestMusic.mp3(new File(music, "Ann/Blue/Green.mp3"), "Ann", "Blue", "Green", "Jazz", 2, "2001", 30);
		TestMusic.mp3(new File(music, "Fred/Red/Three.mp3"), "Fred", "Red", "Three", "Rock", 1, "2001", 30);
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("com.peltera.shuffleemup_preferences", Context.MODE_PRIVATE).edit()
				.putString("scanPaths", music.getAbsolutePath()).commit();
		app.startService(new Intent(app, MediaPlayerService.class).setAction(""));
		app.startService(new Intent(app, ScanFilesOnPhoneService.class).setAction("Scan"));
		run();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		run();
	}

	@After
	public void stop() {
		main.pause().stop().destroy();
		for (Service service : services) {
			service.onDestroy();
		}
	}

	@Test
	public void everyDrawerItemOpensItsScreenWithItsTitleAndHighlight() throws Exception {
		assertScreen(NowPlayingFragment.class, "Now Playing", 0);
		Class<?>[] screens = {NowPlayingFragment.class, QueueFragment.class, ArtistListFragment.class,
				AlbumListFragment.class, SongFragment.class, GenreFragment.class, PlaylistsFragment.class};
		String[] titles = {"Now Playing", "Queue", "Artists", "Albums", "Songs", "Genres", "Playlists"};
		for (int position = 6; position >= 0; position--) {
			open(position);
			assertScreen(screens[position], titles[position], position);
		}
	}

	@Test
	public void backClosesTheDrawerThenStepsBackToNowPlayingThenLeaves() throws Exception {
		open(2);
		DrawerLayout drawer = main.get().findViewById(R.id.drawer);
		drawer.openDrawer(GravityCompat.START, false);
		back();
		frames();
		assertFalse(MainActivity.getmNavigationDrawerFragment().isDrawerOpen());
		assertScreen(ArtistListFragment.class, "Artists", 2);
		tap(R.id.artist_listView, 0);
		assertScreen(AlbumListFragment.class, "Ann", 2);
		back();
		assertScreen(ArtistListFragment.class, "Artists", 2);
		back();
		assertScreen(NowPlayingFragment.class, "Now Playing", 0);
		assertFalse(main.get().isFinishing());
		back();
		assertTrue(main.get().isFinishing());
	}

	@Test
	public void songsAllAndAGenresPlayTheTappedSong() throws Exception {
		open(4);
		assertEquals(asList("Green", "One", "Three"), column(R.id.songFragment_listView, R.id.song_listview_title_textView));
		tap(R.id.songFragment_listView, 2);
		assertEquals("Three", MediaPlayerService.getPlayTrack().getTitle());
		assertTrue(MediaPlayerService.getMediaPlayer().getPlayWhenReady());
		assertScreen(NowPlayingFragment.class, "Now Playing", 0);
		open(5);
		tap(R.id.genreFragment_listView, 0);
		assertScreen(SongFragment.class, "Songs", 4);
		assertEquals(asList("Green", "One"), column(R.id.songFragment_listView, R.id.genresong_listview_title_textView));
		tap(R.id.songFragment_listView, 1);
		assertEquals("One", MediaPlayerService.getPlayTrack().getTitle());
		assertScreen(NowPlayingFragment.class, "Now Playing", 0);
	}

	@Test
	public void searchSuggestsFromTwoLettersAndTheResultsPlayAndOpen() throws Exception {
		MenuItem item = MainActivity.getmToolbar().getMenu().findItem(R.id.action_search);
		item.expandActionView();
		SearchView search = (SearchView) item.getActionView();
		search.setQuery("r", false);
		assertEquals(0, search.getSuggestionsAdapter().getCount());
		search.setQuery("re", false);
		List<String> hints = new ArrayList<>();
		for (int i = 0; i < search.getSuggestionsAdapter().getCount(); i++) {
			hints.add(((Cursor) search.getSuggestionsAdapter().getItem(i)).getString(1));
		}
		assertEquals(asList("Fred", "Green", "Red", "Three"), hints);

		search.setQuery("re", true);
		run();
		assertScreen(SearchFragment.class, "Search results: re", 0);
		assertEquals(asList("Green", "Three"), column(R.id.searchSongs_listView, R.id.song_listview_title_textView));
		assertEquals(asList("Red"), column(R.id.searchAlbums_listView, R.id.album_listview_album_textView));
		assertEquals(asList("Fred"), column(R.id.searchArtists_listView, R.id.playlists_name_textView));
		tap(R.id.searchSongs_listView, 0);
		assertEquals("Green", MediaPlayerService.getPlayTrack().getTitle());
		tap(R.id.searchAlbums_listView, 0);
		assertTrue(screen() instanceof AlbumFragment);
		assertEquals(asList("Three"), column(R.id.album_songs_listView, R.id.albumTracks_title_textView));
		back();
		assertTrue(screen() instanceof SearchFragment);
		tap(R.id.searchArtists_listView, 0);
		assertScreen(AlbumListFragment.class, "Fred", 0);
		assertEquals(asList("Red"), column(R.id.album_listView, R.id.album_listview_album_textView));

		main.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, " Fred "));
		run();
		assertScreen(SearchFragment.class, "Search results: fred", 0);
		assertEquals(asList("Three"), column(R.id.searchSongs_listView, R.id.song_listview_title_textView));
	}

	private void assertScreen(Class<?> type, String title, int highlighted) {
		assertEquals(type, screen().getClass());
		assertEquals(title, MainActivity.getmToolbar().getTitle().toString());
		ListView drawer = (ListView) MainActivity.getmNavigationDrawerFragment().getView();
		assertEquals(highlighted, drawer.getCheckedItemPosition());
	}

	private Fragment screen() {
		return main.get().getFragmentManager().findFragmentById(R.id.container);
	}

	/** Picks a drawer item, as the user does. */
	private void open(int position) throws Exception {
		ListView drawer = (ListView) MainActivity.getmNavigationDrawerFragment().getView();
		drawer.performItemClick(null, position, position);
		run();
	}

	/** The system's part of an animation: time passes and the window is drawn. */
	private void frames() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View window = main.get().getWindow().getDecorView();
		window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void back() throws Exception {
		main.get().onBackPressed();
		run();
	}

	private void tap(int listId, int position) throws Exception {
		ListView list = main.get().findViewById(listId);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		run();
	}

	/** The text each row of the list shows in the given view. */
	private List<String> column(int listId, int textId) {
		ListView list = main.get().findViewById(listId);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			texts.add(((TextView) row.findViewById(textId)).getText().toString());
		}
		return texts;
	}

	/** The system's part: runs the main looper, the services asked for and the app's threads until all is quiet. */
	private void run() throws Exception {
		ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int quiet = 0; quiet < 5; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = system.getNextStartedService();
			if (intent != null) {
				deliver(intent);
			}
			quiet = intent != null || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() ? 0 : quiet + 1;
		}
	}

	private void deliver(Intent intent) throws Exception {
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		for (Service running : services) {
			if (type.isInstance(running)) {
				running.onStartCommand(intent, 0, services.size());
				return;
			}
		}
		Service service = Robolectric.buildService(type, intent).create().get();
		services.add(service);
		service.onStartCommand(intent, 0, services.size());
	}
}
