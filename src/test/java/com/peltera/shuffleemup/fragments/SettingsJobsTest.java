/*
 * Robolectric tests that open MainActivity before each test and reach Settings, the bug report,
 * About and the backup agent through its menu, the way a user would. Each test checks the result
 * where it lands: the default SharedPreferences, the ordered queue of services and activities the
 * shadow application records, the static play history in MediaPlayerService, or the backup
 * helpers. openMain clears the recorded services so a test sees only the intents it causes. idle()
 * must follow each tap so that posted work, such as fragment transactions and dialogs, has run
 * before the next lookup.
 */
package com.peltera.shuffleemup.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.backup.BackupHelper;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.Host;
import com.peltera.shuffleemup.activities.MainActivity;
import com.peltera.shuffleemup.data.Mp3s;
import com.peltera.shuffleemup.services.HeadsetListenerService;
import com.peltera.shuffleemup.services.MediaPlayerService;
import com.peltera.shuffleemup.utilities.BackupAgent;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Jobs 17 (Settings), 19 (Report a bug), 20 (About) and 25 (Android backup), through MainActivity's
 * menu as the user reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Records every started service and activity in order; each getNextStartedService or
	 * getNextStartedActivity call takes the oldest one off the queue.
	 */
	private final ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
	private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
	private final File storage = Environment.getExternalStorageDirectory();
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void openMain() throws Exception {
		// Only create() is called, so the service gets onCreate but no start command.
		Robolectric.buildService(MediaPlayerService.class).create();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		idle();
		// Without this, intents started during setup would come first off the queue and break the
		// action assertions.
		system.clearStartedServices();
	}

	@After
	public void closeMain() {
		// switchesTakeEffect calls this for its first activity and then reassigns controller, so
		// this @After destroys the rebuilt one.
		controller.pause().stop().destroy();
	}

	@Test
	public void scanPathsAreChosenInTheFileBrowser() {
		File music = new File(storage, "Music");
		File podcasts = new File(storage, "Podcasts");
		music.mkdirs();
		podcasts.mkdirs();
		// Paths are stored comma-terminated. Podcasts starts ticked and the test ticks it again,
		// which clears it, and then ticks Music, so "…/Podcasts," should become "…/Music,".
		settings.edit().putString("scanPaths", podcasts + ",").commit();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		idle();
		click("scanPaths");
		// Found only because the click above has already been idled and the fragment transaction
		// has run.
		Fragment browser = main.getFragmentManager().findFragmentByTag("FILEBROWSER");
		ListView folders = browser.getView().findViewById(R.id.filebrowser_listView);
		// substring(1) drops the leading slash so that split gives no empty first segment. A path
		// "/a/b" becomes the clicks "a" then "b", walking down from the root.
		for (String folder : storage.getPath().substring(1).split("/")) {
			// A null view and id 0 are passed; only the position is used to pick the folder.
			folders.performItemClick(null, position(folders.getAdapter(), folder), 0);
		}
		tick(folders, "Podcasts");
		tick(folders, "Music");
		browser.getView().findViewById(R.id.filebrower_save_button).performClick();
		idle();
		assertEquals(music + ",", settings.getString("scanPaths", null));

		// Each click should start exactly one service, so the next queued intent is the one this
		// click started.
		click("scanNow");
		assertEquals("Scan", system.getNextStartedService().getAction());
		click("removeOld");
		assertEquals("Clean", system.getNextStartedService().getAction());
	}

	@Test
	public void previousTracksSwitchEmptiesAndRestoresHistory() {
		// Eight blank entries, more than any history limit set below, so each trim can be seen.
		history(8);
		openSettings();
		click("previousPlaylistTracks");
		// Turning the switch off stores false, sets the count to 0 and empties the live history at
		// once.
		assertFalse(settings.getBoolean("previousPlaylistTracks", true));
		assertEquals(0, settings.getInt("howManyPreviousTracks", -1));
		assertTrue(MediaPlayerService.getPreviousPlayed().isEmpty());
		click("previousPlaylistTracks");
		assertEquals(5, settings.getInt("howManyPreviousTracks", -1));
		// The player keeps five again, and the current track.
		history(8);
		MediaPlayerService.loadSongToPlay(null);
		// Eight entries trimmed to five, plus the loaded track, gives six.
		assertEquals(6, MediaPlayerService.getPreviousPlayed().size());
	}

	@Test
	public void numberDialogsSetHistoryAndRepeatWindows() {
		history(8);
		openSettings();
		// The dialog opens on 5, the count the switch restored, with a maximum of 15. Picking 3
		// also trims the eight-entry history to three right away.
		pick("howManyPreviousTracks", 5, 15, 3);
		assertEquals(3, settings.getInt("howManyPreviousTracks", -1));
		assertEquals(3, MediaPlayerService.getPreviousPlayed().size());
		pick("previousTracksRepeat", 75, 200, 120);
		assertEquals(120, settings.getInt("previousTracksRepeat", -1));
		pick("previousArtistRepeat", 10, 50, 20);
		assertEquals(20, settings.getInt("previousArtistRepeat", -1));
	}

	@Test
	public void switchesTakeEffect() {
		openSettings();
		// Each click flips the stored value. scanOnStartup and headphonesPluggedInPlay are checked
		// through their effects below rather than read back.
		click("scanOnStartup");
		click("excludeRingtone");
		click("headphonesPluggedInPlay");
		assertFalse(settings.getBoolean("excludeRingtone", true));
		closeMain();
		// Rebuilding MainActivity replays startup, which should now queue a Scan service first.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("Scan", system.getNextStartedService().getAction());

		// Created so that the headset broadcast below has a registered listener.
		Robolectric.buildService(HeadsetListenerService.class).create();
		// A "state" of 1 in ACTION_HEADSET_PLUG means plugged in.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		idle();
		assertEquals("StartMediaService", system.getNextStartedActivity().getAction());
	}

	@Test
	public void bugReportMailsTheLogFiles() throws Exception {
		// Only the rolled log and an unrelated file are created. The expected stream lists the
		// current log and then ".1", and other.log is left out.
		File logs = new File(storage, "ShuffleEmUp/Logs");
		File log = new File(logs, "ShuffleEmUpBugReport.log");
		File rolled = new File(logs, "ShuffleEmUpBugReport.log.1");
		FileUtils.touch(rolled);
		FileUtils.touch(new File(logs, "other.log"));
		shadowOf(main).clickMenuItem(R.id.action_bug_report);
		// The activity started is a chooser; the mail intent itself travels in its EXTRA_INTENT.
		Intent mail = system.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals(Arrays.asList(main.getString(R.string.email)), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals(Arrays.asList(Uri.fromFile(log), Uri.fromFile(rolled)), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void aboutShowsLinksVersionAndServedChangelog() throws Exception {
		// The site is served here through a local proxy, so the app's own URL is fetched unchanged.
		File changelog = new File("stubs/change_log.txt");
		// Port 0 lets the OS choose a free port, which is read back for the proxy setting.
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", exchange -> {
			// Requests through a proxy carry an absolute URI, so getHost is set; any other host or
			// path gets an empty 404.
			boolean found = "music-player.example".equals(exchange.getRequestURI().getHost())
					&& "/change_log.txt".equals(exchange.getRequestURI().getPath());
			byte[] body = found ? Files.readAllBytes(changelog.toPath()) : new byte[0];
			// A length of -1 tells HttpServer that no body follows.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		site.start();
		// These properties route plain-http URL connections in this JVM through the local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(site.getAddress().getPort()));
		View about;
		TextView changelogView;
		try {
			shadowOf(main).clickMenuItem(R.id.action_about);
			idle();
			about = main.getFragmentManager().findFragmentByTag("ABOUT").getView();
			changelogView = about.findViewById(R.id.about_changelog_info_textView);
			// Polls, since the changelog arrives off the main thread.
			Host.waitFor(() -> changelogView.length() > 0);
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			site.stop(0);
		}
		// Every line is expected to end in a newline, so a file "a\nb" must show "a\nb\n".
		assertEquals(String.join("\n", FileUtils.readLines(changelog, "UTF-8")) + "\n", changelogView.getText().toString());
		assertEquals(main.getString(R.string.version) + " 1.0",
				((TextView) about.findViewById(R.id.about_version_textView)).getText().toString());
		about.findViewById(R.id.about_website_textView).performClick();
		assertEquals("http://music-player.example", system.getNextStartedActivity().getDataString());
		about.findViewById(R.id.about_email_textView).performClick();
		// As with the bug report, the address sits inside a chooser; it is the mailto URI's
		// scheme-specific part.
		Intent mail = system.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals(main.getString(R.string.email), mail.getData().getSchemeSpecificPart());
	}

	@Test
	public void backupAgentBacksUpBothPreferenceFiles() throws Exception {
		// The manifest must name this agent for Android backup to use it.
		assertEquals(BackupAgent.class.getName(), app.getApplicationInfo().backupAgentName);
		BackupAgent agent = Robolectric.buildBackupAgent(BackupAgent.class).create().get();
		// Left open: closing a descriptor needs java.io opened to Robolectric on Java 17.
		agent.onBackup(null, BackupDataOutputFactory.newInstance(), ParcelFileDescriptor.open(
				new File(app.getCacheDir(), "backup.state"), ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE));
		// The host has no native backup writer, so the backed-up files are read from the helpers.
		Map<String, BackupHelper> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
		// Each helper's mPrefGroups holds the preference file names it backs up; they are gathered
		// in the map's iteration order.
		List<String> files = new ArrayList<>();
		for (BackupHelper helper : helpers.values()) {
			files.addAll(Arrays.asList((String[]) ReflectionHelpers.getField(helper, "mPrefGroups")));
		}
		// The app's own preferences file, followed by the default preferences file that the
		// Settings screen writes.
		assertEquals(Arrays.asList("ShuffleEmUp_Prefs", PreferenceManager.getDefaultSharedPreferencesName(app)), files);
	}

	private void openSettings() {
		shadowOf(main).clickMenuItem(R.id.action_settings);
		idle();
	}

	/** Taps the setting with this key in the Settings list. */
	private void click(String key) {
		// The row is matched by identity with the Preference object. The position is also passed
		// as the id, and a key with no visible row fails the test.
		PreferenceFragment screen = (PreferenceFragment) main.getFragmentManager().findFragmentByTag("SETTINGS");
		ListView list = screen.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == screen.findPreference(key)) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("No setting " + key);
	}

	/** Opens a number dialog, checks its default and maximum, picks a value and presses OK. */
	private void pick(String key, int shown, int max, int value) {
		click(key);
		// The most recent dialog, which is the one the click just opened.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		NumberPicker picker = dialog.findViewById(R.id.pref_num_picker);
		assertEquals(shown, picker.getValue());
		assertEquals(max, picker.getMaxValue());
		picker.setValue(value);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * getView with no recycled view builds a new row, not the one on screen, so the click counts
	 * only through the listener getView attaches to the checkbox.
	 */
	private void tick(ListView folders, String name) {
		CheckBox box = folders.getAdapter().getView(position(folders.getAdapter(), name), null, folders)
				.findViewById(R.id.filebrowser_checkBox);
		box.performClick();
	}

	/**
	 * Items are File objects matched on their exact name; the first match wins.
	 */
	private static int position(Adapter folders, String name) {
		for (int i = 0; i < folders.getCount(); i++) {
			if (((File) folders.getItem(i)).getName().equals(name)) {
				return i;
			}
		}
		throw new AssertionError("No folder " + name);
	}

	private static void history(int tracks) {
		// The history is a static list on the service that outlives each activity, so it is
		// cleared to keep earlier tests from leaking entries.
		MediaPlayerService.getPreviousPlayed().clear();
		for (int i = 0; i < tracks; i++) {
			MediaPlayerService.getPreviousPlayed().add(new Mp3s());
		}
	}

	private static void idle() {
		// Runs every task queued on the main looper now, including posted fragment commits and
		// dialog callbacks.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
