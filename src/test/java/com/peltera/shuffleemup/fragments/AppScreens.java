package com.peltera.shuffleemup.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.TestMusic;
import com.peltera.shuffleemup.activities.MainActivity;
import com.peltera.shuffleemup.data.Mp3s;
import com.peltera.shuffleemup.services.MediaPlayerService;
import com.peltera.shuffleemup.services.ScanFilesOnPhoneService;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The program as Splash starts it, on tagged songs in external storage's Music folder: the player
 * service first, the app's own scan of that folder, then MainActivity. The system's part (as in
 * Launcher): each service intent is handed to its service, and the main looper and the app's
 * threads run until all is quiet. A tall screen, so every upcoming row is laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppScreens.SentIntents.class, qualifiers = "w400dp-h1600dp")
public abstract class AppScreens {

	/** Android hands a service a copy of the intent as it was sent; the app reuses and changes its intents. */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class SentIntents extends ShadowContextImpl {
		@Implementation
		@Override
		protected ComponentName startService(Intent service) {
			return super.startService(new Intent(service));
		}
	}

	private final List<Service> services = new ArrayList<>();
	private int startId;
	ActivityController<MainActivity> main;

	static File music() {
		return new File(Environment.getExternalStorageDirectory(), "Music");
	}

	/** A 30 s song of 2001 in Music/artist/album. */
	static File song(String artist, String album, int track, String title, String genre) throws Exception {
		return TestMusic.mp3(new File(music(), artist + "/" + album + "/" + title + ".mp3"),
				artist, album, title, genre, track, "2001", 30);
	}

	MainActivity start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("com.peltera.shuffleemup_preferences", Context.MODE_PRIVATE).edit()
				.putString("scanPaths", music().getAbsolutePath()).commit();
		app.startService(new Intent(app, MediaPlayerService.class).setAction(""));
		run();
		scan();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		run();
		return main.get();
	}

	void scan() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		app.startService(new Intent(app, ScanFilesOnPhoneService.class).setAction("Scan"));
		run();
	}

	/** Runs the main looper, the services asked for and the app's threads until all is quiet. */
	void run() throws Exception {
		ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int quiet = 0;
		while (quiet < 5) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = system.getNextStartedService();
			if (intent != null) {
				deliver(intent);
			}
			quiet = intent != null || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() ? 0 : quiet + 1;
			Thread.sleep(20);
		}
	}

	private void deliver(Intent intent) throws Exception {
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		Service service = null;
		for (Service running : services) {
			service = type.isInstance(running) ? running : service;
		}
		if (service == null) {
			service = Robolectric.buildService(type, intent).create().get();
			services.add(service);
		}
		service.onStartCommand(intent, 0, ++startId);
	}

	@After
	public void stop() {
		if (main != null) {
			main.pause().stop().destroy();
		}
		for (Service service : services) {
			service.onDestroy();
		}
	}

	/** Picks a drawer item, as the user does. */
	void open(int drawerPosition) throws Exception {
		ListView drawer = (ListView) main.get().getFragmentManager().findFragmentById(R.id.fragment_drawer).getView();
		drawer.performItemClick(null, drawerPosition, drawerPosition);
		run();
	}

	Fragment screen() {
		return main.get().getFragmentManager().findFragmentById(R.id.container);
	}

	<T extends View> T view(int id) {
		return main.get().findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** The text that each row of the list shows in the given view. */
	List<String> column(int listId, int textId) {
		ListView list = view(listId);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			texts.add(((TextView) row.findViewById(textId)).getText().toString());
		}
		return texts;
	}

	void tap(int listId, int position) throws Exception {
		ListView list = view(listId);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		run();
	}

	void longPress(int listId, int position) throws Exception {
		ListView list = view(listId);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list),
				position, list.getItemIdAtPosition(position));
		run();
	}

	void click(int id) throws Exception {
		view(id).performClick();
		run();
	}

	/** Plays the song with this title as a tap in a song list does. */
	void play(String title) throws Exception {
		main.get().onSongSelectedSong(MediaPlayerService.getMp3DatabaseData().getMp3(id(title)));
		run();
	}

	static long id(String title) {
		for (String[] song : MediaPlayerService.getMp3DatabaseData().getSongArrayList()) {
			if (song[0].equals(title)) {
				return Long.parseLong(song[4]);
			}
		}
		throw new AssertionError("no song " + title);
	}

	static String playing() {
		return MediaPlayerService.getPlayTrack().getTitle();
	}

	static List<String> titles(List<Mp3s> songs) {
		List<String> titles = new ArrayList<>();
		for (Mp3s song : songs) {
			titles.add(song.getTitle());
		}
		return titles;
	}
}
