package com.peltera.shuffleemup.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothA2dp;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.beaglebuddy.mp3.MP3;
import com.peltera.shuffleemup.Host;
import com.peltera.shuffleemup.TestMusic;
import com.peltera.shuffleemup.activities.Splash;
import com.peltera.shuffleemup.data.Mp3s;
import com.peltera.shuffleemup.receivers.BluetoothHeadsetReceiver;
import com.peltera.shuffleemup.receivers.BootReceiver;
import com.peltera.shuffleemup.receivers.RemoteControlReceiver;
import com.peltera.shuffleemup.utilities.TimeConverter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

/**
 * The playback jobs, driven with the intents and calls the screens, receivers and Splash send.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<MediaPlayerService> controller;
	private int startId;

	@Before
	public void startService() {
		// AsyncTask work runs in line, its results on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller = Robolectric.buildService(MediaPlayerService.class).create();
		send(action(""));
	}

	@After
	public void stopService() {
		controller.destroy();
	}

	/** Writes a tagged mp3 of that length and stores it in the collection as the scanner does. */
	public static Mp3s song(String artist, String album, String title, int seconds) throws Exception {
		File file = TestMusic.mp3(new File(Environment.getExternalStorageDirectory(),
				"Music/" + artist + "/" + title + ".mp3"), artist, album, title, "Rock", 0, "2015", seconds);
		Mp3s mp3 = new Mp3s();
		mp3.setArtist(artist);
		mp3.setAlbum(album);
		mp3.setTitle(title, file.getAbsolutePath());
		mp3.setGenre("Rock");
		mp3.setLength(seconds * 1000L);
		mp3.setFilePath(file.getAbsolutePath());
		mp3.setDateAdded(new Date().toString());
		mp3.setPlay("true");
		mp3.setAvLengthPlayedString("");
		return MediaPlayerService.getMp3DatabaseData().createMp3(mp3);
	}

	/** The song's row once the service's writing threads have caught up. */
	public static Mp3s stored(Mp3s song, Predicate<Mp3s> written) throws Exception {
		Host.waitFor(() -> written.test(MediaPlayerService.getMp3DatabaseData().getMp3(song.getId())));
		return MediaPlayerService.getMp3DatabaseData().getMp3(song.getId());
	}

	private Intent action(String action) {
		return new Intent(app, MediaPlayerService.class).setAction(action);
	}

	private void send(Intent intent) {
		controller.withIntent(intent).startCommand(0, ++startId);
		idle();
	}

	/** Android's part: the service intents the app asked for reach the running service. */
	private void deliverStartedServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (MediaPlayerService.class.getName().equals(intent.getComponent().getClassName())) {
				send(intent);
			}
		}
	}

	/** What MainActivity sends when a song is tapped. */
	private void pick(Mp3s song) {
		send(action("SetPlayTrackFromOutter").putExtra("index", song.getId()));
	}

	/** What MainActivity.addToQueue does. */
	private static void queue(Mp3s... songs) {
		for (Mp3s song : songs) {
			MediaPlayerService.getPlayList().add(MediaPlayerService.addToPlayList(song.getId()));
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void elapse(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static long position() {
		return MediaPlayerService.getMediaPlayer().getCurrentPosition();
	}

	private static void assertPlaying(Mp3s song) {
		assertEquals(song.getId(), MediaPlayerService.getPlayTrack().getId());
		assertTrue(MediaPlayerService.getMediaPlayer().getPlayWhenReady());
		long before = position();
		elapse(500);
		assertEquals(before + 500, position());
	}

	private static void assertPaused() {
		assertFalse(MediaPlayerService.getMediaPlayer().getPlayWhenReady());
		long before = position();
		elapse(500);
		assertEquals(before, position());
	}

	private static List<Long> ids(List<Mp3s> songs) {
		List<Long> ids = new ArrayList<>();
		for (Mp3s song : songs) {
			ids.add(song.getId());
		}
		return ids;
	}

	private static List<Long> ids(Mp3s... songs) {
		return ids(Arrays.asList(songs));
	}

	/** Now Playing's buttons and seek bar: play/pause, 3 s steps, seek, next, previous. */
	@Test
	public void nowPlayingControls() throws Exception {
		Mp3s a = song("Ann", "First", "A", 60);
		Mp3s b = song("Bob", "Second", "B", 60);
		queue(b);
		pick(a);
		assertPlaying(a);

		elapse(4500);
		send(action("Play"));
		assertPaused();
		assertEquals(5000, MediaPlayerService.getSharedPrefs().getLong("nowPlayingDuration", 0));
		send(action("Play"));
		assertPlaying(a);

		send(action("Forward"));
		assertEquals(8500, position());
		send(action("Backward"));
		assertEquals(5500, position());
		// The seek bar dropped at half way.
		MediaPlayerService.getMediaPlayer().seekTo(
				new TimeConverter().progressToSeekBar(50, MediaPlayerService.getMediaPlayer().getDuration()));
		idle();
		assertEquals(30000, position());

		send(action("NextTrack"));
		assertPlaying(b);
		assertEquals(ids(a, b), ids(MediaPlayerService.getPreviousPlayed()));
		assertTrue(MediaPlayerService.getPlayList().isEmpty());

		// Past 10 s previous restarts the track, before it goes back one.
		elapse(11000);
		send(action("Previous"));
		assertEquals(0, position());
		send(action("Previous"));
		assertPlaying(a);
		assertEquals(ids(b), ids(MediaPlayerService.getPlayList()));
	}

	/** A track that ends moves on to the queue's head; with repeat one it starts again. */
	@Test
	public void trackEndMovesOnOrRepeatsOne() throws Exception {
		Mp3s a = song("Ann", "First", "A", 3);
		Mp3s b = song("Bob", "Second", "B", 3);
		queue(b);
		pick(a);
		elapse(3000);
		assertPlaying(b);

		MediaPlayerService.setRepeatOne(true);
		elapse(2600);
		assertEquals(b.getId(), MediaPlayerService.getPlayTrack().getId());
		assertEquals(100, position());
		assertPlaying(b);
		assertEquals(1, MediaPlayerService.getPlayTrack().getTimesRepeated());
	}

	/** A file the player cannot open is reported and skipped. */
	@Test
	public void unplayableTrackIsSkipped() throws Exception {
		Mp3s a = song("Ann", "First", "A", 3);
		Mp3s b = song("Bob", "Second", "B", 3);
		ShadowMediaPlayer.addException(DataSource.toDataSource(a.getFilePath()), new IOException("not audio"));
		queue(b);
		pick(a);
		assertPlaying(b);
	}

	/** Album mode with repeat all starts the album again after its last track. */
	@Test
	public void albumRepeatAllStartsTheAlbumAgain() throws Exception {
		Mp3s one = song("Ann", "Album", "1 One", 3);
		Mp3s two = song("Ann", "Album", "2 Two", 3);
		queue(two);
		pick(one);
		MediaPlayerService.setAlbumMode(true);
		MediaPlayerService.setAlbumPlayMode("repeatAll");
		MediaPlayerService.setRepeatAll(true);
		elapse(3000);
		assertPlaying(two);
		elapse(2500);
		assertPlaying(one);
		assertEquals(ids(two), ids(MediaPlayerService.getPlayList()));
	}

	/** Shuffle on fills the queue to 10 from a collection of more than 15, and keeps it there. */
	@Test
	public void shuffleFillsTheQueueToTen() throws Exception {
		List<Mp3s> songs = new ArrayList<>();
		for (int i = 0; i < 16; i++) {
			songs.add(song("Artist " + i, "Album " + i, "Song " + i, 1));
		}
		pick(songs.get(0));
		// What Now Playing's shuffle button does.
		MediaPlayerService.setShuffle(true);
		MediaPlayerService.getPrefEditor().putBoolean("shuffle", true).commit();
		send(action("LoadNextSong"));
		assertEquals(10, MediaPlayerService.getPlayList().size());

		Mp3s next = MediaPlayerService.getPlayList().get(0);
		send(action("NextTrack"));
		assertPlaying(next);
		assertEquals(10, MediaPlayerService.getPlayList().size());
	}

	/** One star, confirmed: the current song moves on, leaves the history and is never played. */
	@Test
	public void oneStarSkipsAndStopsTheSong() throws Exception {
		Mp3s a = song("Ann", "First", "A", 60);
		Mp3s b = song("Bob", "Second", "B", 60);
		queue(b);
		pick(a);
		elapse(2000);
		send(action("ZeroRating").putExtra("mp3ID", a.getId()).putExtra("Rating", 1f));
		assertPlaying(b);
		assertEquals(ids(b), ids(MediaPlayerService.getPreviousPlayed()));

		Mp3s stored = stored(a, row -> "false".equals(row.isPlay()));
		assertEquals("false", stored.isPlay());
		assertEquals(1f, stored.getRating(), 0);
		assertEquals(1, new MP3(a.getFilePath()).getRating());

		// With previous tracks turned off in Settings the history holds only the current song.
		Mp3s c = song("Cat", "Third", "C", 60);
		queue(c);
		MediaPlayerService.setHowManyPreviousTracks(0);
		send(action("ZeroRating").putExtra("mp3ID", b.getId()).putExtra("Rating", 1f));
		assertPlaying(c);
		assertEquals(ids(c), ids(MediaPlayerService.getPreviousPlayed()));
	}

	/** The notification shows the song; its next button reaches the service; pausing keeps it. */
	@Test
	public void notificationShowsTheSongAndItsButtonsWork() throws Exception {
		Mp3s a = song("Ann", "First", "A", 60);
		Mp3s b = song("Bob", "Second", "B", 60);
		queue(b);
		pick(a);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(manager).getNotification(100);
		assertNotNull(shown);
		assertEquals("Ann", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("A", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		List<Intent> buttons = new ArrayList<>();
		List<String> actions = new ArrayList<>();
		for (NotificationCompat.Action button : new NotificationCompat.WearableExtender(shown).getActions()) {
			buttons.add(shadowOf(button.getActionIntent()).getSavedIntent());
			actions.add(buttons.get(buttons.size() - 1).getAction());
		}
		assertEquals(List.of("Play", "NextTrack", "Previous"), actions);

		send(buttons.get(1));
		assertPlaying(b);
		assertEquals("Bob", shadowOf(manager).getNotification(100).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		send(action("Pause"));
		assertPaused();
		assertNotNull(shadowOf(manager).getNotification(100));
	}

	/** A call pauses what was playing and the end of the call resumes it. */
	@Test
	public void phoneCallPausesAndResumes() throws Exception {
		Mp3s a = song("Ann", "First", "A", 60);
		pick(a);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		idle();
		assertPaused();
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		idle();
		assertPlaying(a);

		// Paused before the call: it stays paused after.
		send(action("Pause"));
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		idle();
		assertPaused();
	}

	/** Losing audio focus lowers the music volume to 4, regaining it puts it back; play goes on. */
	@Test
	public void audioFocusLowersAndRestoresTheVolume() throws Exception {
		Mp3s a = song("Ann", "First", "A", 60);
		pick(a);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 11, 0);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertPlaying(a);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(11, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	/**
	 * After boot the headset listener runs: unplugging pauses; plugging in with the setting on
	 * starts play through Splash; a Bluetooth headset that drops pauses too.
	 */
	@Test
	public void headsetsPauseAndStartPlay() throws Exception {
		Mp3s a = song("Ann", "First", "A", 60);
		pick(a);
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent listener = shadowOf(app).getNextStartedService();
		assertEquals(HeadsetListenerService.class.getName(), listener.getComponent().getClassName());
		ServiceController<HeadsetListenerService> headsetListener =
				Robolectric.buildService(HeadsetListenerService.class, listener).create();

		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		idle();
		deliverStartedServices();
		assertPaused();

		MediaPlayerService.getSettingsEditor().putBoolean("headphonesPluggedInPlay", true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		idle();
		Intent splash = shadowOf(app).getNextStartedActivity();
		assertEquals(Splash.class.getName(), splash.getComponent().getClassName());
		Robolectric.buildActivity(Splash.class, splash).create();
		idle();
		deliverStartedServices();
		assertPlaying(a);

		new BluetoothHeadsetReceiver().onReceive(app, new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_DISCONNECTED));
		deliverStartedServices();
		assertPaused();
		headsetListener.destroy();
	}

	private static Intent mediaButton(int keyCode) {
		return new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	/** Media keys pause, play and skip; the headset button pressed twice skips, once toggles. */
	@Test
	public void mediaButtonsAndHeadsetButton() throws Exception {
		Mp3s a = song("Ann", "First", "A", 60);
		Mp3s b = song("Bob", "Second", "B", 60);
		Mp3s c = song("Cat", "Third", "C", 60);
		queue(b, c);
		pick(a);
		RemoteControlReceiver buttons = new RemoteControlReceiver();
		buttons.onReceive(app, mediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE));
		assertPaused();
		buttons.onReceive(app, mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY));
		idle();
		assertPlaying(a);
		buttons.onReceive(app, mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT));
		idle();
		assertPlaying(b);

		// The service tells presses apart by the wall clock: a burst starts 0.6 s after the last.
		Thread.sleep(600);
		hook(buttons);
		elapse(200);
		hook(buttons);
		elapse(1800);
		assertPlaying(c);

		Thread.sleep(600);
		hook(buttons);
		elapse(2000);
		assertPaused();
	}

	private void hook(RemoteControlReceiver buttons) {
		buttons.onReceive(app, mediaButton(KeyEvent.KEYCODE_HEADSETHOOK));
		deliverStartedServices();
	}

	/** Queue, history, track and position come back when the service starts in a new process. */
	@Test
	public void savedStateIsRestoredOnRestart() throws Exception {
		Mp3s a = song("Ann", "First", "A", 60);
		Mp3s b = song("Bob", "Second", "B", 60);
		Mp3s c = song("Cat", "Third", "C", 60);
		Mp3s d = song("Dan", "Fourth", "D", 60);
		queue(b, c, d);
		pick(a);
		send(action("NextTrack"));
		elapse(7000);
		send(action("Pause"));
		controller.destroy();

		ReflectionHelpers.setStaticField(MediaPlayerService.class, "playTrack", null);
		controller = Robolectric.buildService(MediaPlayerService.class).create();
		send(action(""));
		assertEquals(b.getId(), MediaPlayerService.getPlayTrack().getId());
		assertEquals(ids(c, d), ids(MediaPlayerService.getPlayList()));
		assertEquals(ids(a, b), ids(MediaPlayerService.getPreviousPlayed()));
		assertPaused();
		assertEquals(7000, position());
		send(action("Play"));
		assertPlaying(b);

		// Settings > show previous tracks off, as SettingsFragment stores it: no history.
		MediaPlayerService.getSettingsEditor().putBoolean("previousPlaylistTracks", false)
				.putInt("howManyPreviousTracks", 0).commit();
		controller.destroy();
		controller = Robolectric.buildService(MediaPlayerService.class).create();
		send(action(""));
		assertTrue(MediaPlayerService.getPreviousPlayed().isEmpty());
	}

	/** Opening an audio file from another app plays it, also when it is not in the collection. */
	@Test
	public void fileOpenedFromAnotherAppPlays() throws Exception {
		Mp3s a = song("Ann", "First", "A", 60);
		pick(a);
		// A file that is gone plays nothing and changes nothing.
		send(action("FilePlay").putExtra("filePath", new File(Environment.getExternalStorageDirectory(), "Download/gone.mp3").getPath()));
		assertPlaying(a);
		assertTrue(MediaPlayerService.getPlayList().isEmpty());

		File file = TestMusic.mp3(new File(Environment.getExternalStorageDirectory(), "Download/shared.mp3"),
				"Eve", "Elsewhere", "Shared", "Pop", 1, "2014", 5);
		// Not the first start, so Splash goes on to the main screen at once.
		app.getSharedPreferences("ShuffleEmUp_Install_Prefs", Context.MODE_PRIVATE).edit().putBoolean("firstLoad", false).commit();
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "audio/mpeg");
		Robolectric.buildActivity(Splash.class, view).create();
		idle();
		deliverStartedServices();

		assertEquals(file.getAbsolutePath(), MediaPlayerService.getPlayTrack().getFilePath());
		assertEquals("Shared", MediaPlayerService.getPlayTrack().getTitle());
		assertTrue(MediaPlayerService.getMediaPlayer().getPlayWhenReady());
		long before = position();
		elapse(1000);
		assertEquals(before + 1000, position());
	}
}
