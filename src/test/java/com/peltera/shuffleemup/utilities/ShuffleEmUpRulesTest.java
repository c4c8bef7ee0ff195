package com.peltera.shuffleemup.utilities;

import static com.peltera.shuffleemup.services.MediaPlayerServiceTest.song;
import static com.peltera.shuffleemup.services.MediaPlayerServiceTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.peltera.shuffleemup.data.Mp3s;
import com.peltera.shuffleemup.services.MediaPlayerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

/** The rules behind shuffle and rating: rotation, repeat windows, the formula, play statistics. */
@RunWith(RobolectricTestRunner.class)
public class ShuffleEmUpRulesTest {

	private ServiceController<MediaPlayerService> controller;
	private int startId;

	@Before
	public void startService() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller = Robolectric.buildService(MediaPlayerService.class).create();
		send("");
	}

	@After
	public void stopService() {
		controller.destroy();
	}

	private void send(String action) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPlayerService.class).setAction(action);
		controller.withIntent(intent).startCommand(0, ++startId);
		elapse(0);
	}

	private static void elapse(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A collection row with these stars and plays. */
	private static Mp3s rated(String artist, float stars, double timesPlayed) throws Exception {
		Mp3s mp3 = song(artist, artist + " album", artist + " song", 1);
		mp3.setRatingFromDB(stars);
		mp3.setTimesPlayed(timesPlayed);
		MediaPlayerService.getMp3DatabaseData().updateMp3(mp3);
		return mp3;
	}

	/**
	 * Seven steps: five stars, not yet played, four stars, random, best rated, random, not yet
	 * played, then round again. A song rated one star (play "false") is never taken.
	 */
	@Test
	public void rotationTakesEachWayInTurn() throws Exception {
		Mp3s five = rated("Fay", 5, 1);
		Mp3s never = rated("Zed", 5, 0);
		never.setPlay("false");
		MediaPlayerService.getMp3DatabaseData().updateMp3(never);
		Mp3s four = rated("Flo", 4, 1);
		Mp3s unplayed = rated("Una", 3, 0);

		ShuffleEmUp shuffleEmUp = new ShuffleEmUp();
		assertEquals(five.getId(), shuffleEmUp.loadPlayList());
		assertEquals(unplayed.getId(), shuffleEmUp.loadPlayList());
		assertEquals(four.getId(), shuffleEmUp.loadPlayList());
		for (int step = 4; step <= 6; step++) {
			assertNotEquals(never.getId(), shuffleEmUp.loadPlayList());
		}
		assertEquals(unplayed.getId(), shuffleEmUp.loadPlayList());
		assertEquals(five.getId(), shuffleEmUp.loadPlayList());

		// Best rated draws among the first 20, here all four: it always finds a song.
		for (int i = 0; i < 20; i++) {
			MediaPlayerService.getPrefEditor().putInt("songLoaderCount", 5).commit();
			assertNotEquals(0, new ShuffleEmUp().loadPlayList());
		}
	}

	/** The last N artists and the last M tracks queued wait; older ones may come again. */
	@Test
	public void recentArtistsAndTracksWait() throws Exception {
		Mp3s older = rated("Rae", 5, 1);
		Mp3s x = rated("Pat", 5, 1);
		Mp3s y = rated("Quin", 5, 1);
		MediaPlayerService.addToPlayList(older.getId());
		MediaPlayerService.addToPlayList(x.getId());
		MediaPlayerService.addToPlayList(y.getId());

		MediaPlayerService.getSettingsEditor().putInt("previousArtistRepeat", 2).putInt("previousTracksRepeat", 0).commit();
		assertEquals(older.getId(), new ShuffleEmUp().loadPlayList());
		MediaPlayerService.getSettingsEditor().putInt("previousArtistRepeat", 0).putInt("previousTracksRepeat", 2).commit();
		assertEquals(older.getId(), new ShuffleEmUp().loadPlayList());
	}

	/** Each count weighs in: played 0.5, pressed 2, repeated 3, to the end 1, swiped -2, left before 10 s -1. */
	@Test
	public void ratingWeighsEachCount() {
		Mp3s mp3 = new Mp3s();
		mp3.setTimesPlayed(4);
		mp3.setTimesPressed(1);
		mp3.setTimesRepeated(1);
		mp3.setTimesPlayedTillEnd(3);
		mp3.setTimesSwiped(1);
		mp3.setTimesBeforeTen(2);
		mp3.setAvLengthPlayedString(",0.6");
		mp3.setAvLengthPlayed();
		mp3.setRatingFromDB(4);
		// 2 + 2 + 3 + 3 - 2 - 2 + 0.6 (average length 0.6) + 3 (four stars)
		assertEquals(9.6, new ShuffleEmUpRating().calculateRating(mp3), 1e-9);
	}

	/**
	 * Skipped part way, skipped before 10 s, repeated, played to the end, and skipped after it
	 * started as the one before ended: as stored.
	 */
	@Test
	public void playStatisticsAfterEachKindOfPlay() throws Exception {
		Mp3s a = song("Ann", "First", "A", 40);
		Mp3s b = song("Bob", "Second", "B", 40);
		Mp3s c = song("Cat", "Third", "C", 3);
		Mp3s d = song("Dan", "Fourth", "D", 40);
		MediaPlayerService.getPlayList().add(MediaPlayerService.addToPlayList(b.getId()));
		MediaPlayerService.getPlayList().add(MediaPlayerService.addToPlayList(c.getId()));
		MediaPlayerService.getPlayList().add(MediaPlayerService.addToPlayList(d.getId()));
		Intent pick = new Intent(RuntimeEnvironment.getApplication(), MediaPlayerService.class)
				.setAction("SetPlayTrackFromOutter").putExtra("index", a.getId());
		controller.withIntent(pick).startCommand(0, ++startId);
		elapse(10000);
		send("NextTrack");
		elapse(5000);
		send("NextTrack");
		MediaPlayerService.setRepeatOne(true);
		elapse(3000);
		MediaPlayerService.setRepeatOne(false);
		elapse(3000);
		elapse(4000);
		send("NextTrack");

		Mp3s storedA = stored(a, row -> row.getTimesPlayed() > 0);
		assertEquals(0.25, storedA.getTimesPlayed(), 1e-9);
		assertEquals(0, storedA.getTimesBeforeTen());
		assertEquals(1, storedA.getTimesPressed());
		Mp3s storedB = stored(b, row -> row.getTimesPlayed() > 0);
		assertEquals(0.125, storedB.getTimesPlayed(), 1e-9);
		assertEquals(1, storedB.getTimesBeforeTen());
		Mp3s storedC = stored(c, row -> row.getTimesPlayed() == 2);
		assertEquals(2, storedC.getTimesPlayed(), 0);
		assertEquals(1, storedC.getTimesRepeated());
		assertEquals(2, storedC.getTimesPlayedTillEnd());
		assertEquals(1, storedC.getAvLengthPlayed(), 0);
		// 0.5 * 2 + 3 * 1 + 1 * 2 + 2 * 1 (whole plays)
		assertEquals(8, storedC.getOveralRating(), 1e-9);
		assertEquals(1, stored(d, row -> row.getTimesBeforeTen() > 0).getTimesBeforeTen());
	}
}
