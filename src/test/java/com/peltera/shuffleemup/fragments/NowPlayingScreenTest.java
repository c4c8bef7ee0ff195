/*
 * Tests the Now Playing screen on one album of three 30 s tracks. library() plays one song and
 * queues the others through MainActivity. The main looper's fake clock is advanced to move
 * playback along, and touch() builds raw MotionEvents for the seek bar, the swipe and the drag.
 * Checks read both the views and the player service's static queue, so each action is followed by
 * run() or an idle.
 */
package com.peltera.shuffleemup.fragments;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.activities.MainActivity;
import com.peltera.shuffleemup.player.ShuffleEmUpPlayer;
import com.peltera.shuffleemup.services.MediaPlayerService;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;
import java.util.List;

/**
 * Jobs 6, 9 and 10: the Now Playing screen and its upcoming list, on Ann's album Blue (tracks
 * One, Two and Three, 30 s each).
 */
public class NowPlayingScreenTest extends AppScreens {

	private void library(String playing, String... upcoming) throws Exception {
		song("Ann", "Blue", 1, "One", "Jazz");
		song("Ann", "Blue", 2, "Two", "Jazz");
		song("Ann", "Blue", 3, "Three", "Jazz");
		start();
		// Plays first, then queues in the order given, so the upcoming list mirrors the arguments.
		play(playing);
		for (String title : upcoming) {
			MainActivity.addToQueue(id(title));
		}
		run();
	}

	private static ShuffleEmUpPlayer player() {
		return MediaPlayerService.getMediaPlayer();
	}

	private void idleFor(long millis) throws Exception {
		// Advancing the fake clock moves the playback position; run() then lets the screen update.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		run();
	}

	private static void touch(View view, long downTime, int action, float x, float y) {
		// All events of one gesture share downTime while eventTime is the current clock, so the
		// view treats them as a single gesture.
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(event);
		// Hands the event back to its pool once it has been dispatched.
		event.recycle();
	}

	@Test
	public void showsTheTrackAndItsButtonPausesAndPlaysIt() throws Exception {
		library("Two");
		// Length shown as m:ss, so 30 s reads "0:30".
		assertEquals(asList("Two", "Ann", "Blue", "2001", "0:30"), asList(text(R.id.nowplaying_title_textView),
				text(R.id.nowplaying_artist_textView), text(R.id.nowplaying_album_textView),
				text(R.id.nowplaying_year_textView), text(R.id.nowplaying_duration_textView)));
		assertTrue(player().getPlayWhenReady());
		ImageButton play = view(R.id.playbar_play_imageButton);
		// The icon is identified by the resource it came from: the pause icon while playing, the
		// play icon once paused.
		assertEquals(R.drawable.playbar_pause_selector, shadowOf(play.getDrawable()).getCreatedFromResId());
		click(R.id.playbar_play_imageButton);
		assertFalse(player().getPlayWhenReady());
		assertEquals(R.drawable.playbar_play_selector, shadowOf(play.getDrawable()).getCreatedFromResId());
		click(R.id.playbar_play_imageButton);
		assertTrue(player().getPlayWhenReady());
	}

	@Test
	public void nextAndPreviousMoveThroughTheQueue() throws Exception {
		library("One", "Two", "Three");
		click(R.id.imageButton_playbar_next);
		assertEquals("Two", text(R.id.nowplaying_title_textView));
		assertEquals(asList("Three"), titles(MediaPlayerService.getPlayList()));
		// Previous brings One back and puts Two at the head of the queue again.
		click(R.id.imageButton_playbar_last);
		assertEquals("One", text(R.id.nowplaying_title_textView));
		assertEquals(asList("Two", "Three"), titles(MediaPlayerService.getPlayList()));
		assertTrue(player().getPlayWhenReady());
	}

	@Test
	public void progressSeekBarAndThreeSecondStepsFollowTheTrack() throws Exception {
		library("One");
		idleFor(10000);
		click(R.id.playbar_play_imageButton);
		long paused = player().getCurrentPosition();
		idleFor(200);
		// Only a lower bound is checked after 10 s of playback.
		assertTrue(paused > 9500);
		// Shown as m:ss from whole seconds, so 10 000 ms reads "0:10".
		assertEquals(String.format("0:%02d", paused / 1000), text(R.id.nowplaying_current_duration_textView));
		SeekBar bar = view(R.id.nowplaying_seekBar);
		// Progress is a percentage of 30 000 ms, using integer division, so 10 000 ms gives 33.
		assertEquals(paused * 100 / 30000, bar.getProgress());
		click(R.id.playbar_forward_imageButton);
		assertEquals(paused + 3000, player().getCurrentPosition());
		click(R.id.playbar_backward_imageButton);
		click(R.id.playbar_backward_imageButton);
		// One step forward and two back leave the position 3 000 ms below the pause point.
		assertEquals(paused - 3000, player().getCurrentPosition());
		long down = SystemClock.uptimeMillis();
		// A touch at 75 % of the bar's width moves the thumb there.
		touch(bar, down, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.75f, bar.getHeight() / 2f);
		touch(bar, down, MotionEvent.ACTION_UP, bar.getWidth() * 0.75f, bar.getHeight() / 2f);
		run();
		assertTrue(bar.getProgress() > 60);
		// Each percent is 30 000 / 100 = 300 ms, so progress 75 means 22 500 ms.
		assertEquals(bar.getProgress() * 300L, player().getCurrentPosition());
	}

	@Test
	public void tappingAnUpcomingSongPlaysItNow() throws Exception {
		library("One", "Two", "Three");
		// Upcoming row 1 is Three; it plays now and only Two stays queued.
		tap(R.id.upcomingListview, 1);
		assertEquals("Three", text(R.id.nowplaying_title_textView));
		assertEquals(asList("Two"), titles(MediaPlayerService.getPlayList()));
		assertEquals(asList("Two"), column(R.id.upcomingListview, R.id.playlist_item_title_textView));
	}

	@Test
	public void swipingAnUpcomingSongRemovesIt() throws Exception {
		library("One", "Two", "Three");
		ListView list = view(R.id.upcomingListview);
		// Row 0 is Two. The small move to x = 60 sets the swipe going, then the finger travels to
		// 80 % of the width and lifts.
		View row = list.getChildAt(0);
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		touch(list, down, MotionEvent.ACTION_DOWN, 10, y);
		touch(list, down, MotionEvent.ACTION_MOVE, 60, y);
		touch(list, down, MotionEvent.ACTION_MOVE, list.getWidth() * 0.8f, y);
		touch(list, down, MotionEvent.ACTION_UP, list.getWidth() * 0.8f, y);
		// The row slides out; the list is told at once, before the service answers.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// The row leaves the list's adapter after this second of animation.
		assertEquals(1, list.getCount());
		run();
		assertEquals(asList("Three"), titles(MediaPlayerService.getPlayList()));
		assertEquals("One", text(R.id.nowplaying_title_textView));
	}

	@Test
	public void longPressingAnUpcomingSongDragsItToAnotherPlace() throws Exception {
		library("One", "Two", "Three");
		ListView list = view(R.id.upcomingListview);
		View row = list.getChildAt(0);
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		touch(list, down, MotionEvent.ACTION_DOWN, 10, y);
		// Holding the finger down for a second starts the drag.
		idleFor(1000);
		for (int step = 1; step <= 4; step++) {
			// Four steps of 0.4 row heights each, with idling between them, reach 1.6 rows down,
			// where dropping puts Two below Three.
			touch(list, down, MotionEvent.ACTION_MOVE, 10, y + step * row.getHeight() * 0.4f);
			idleFor(20);
		}
		touch(list, down, MotionEvent.ACTION_UP, 10, y + row.getHeight() * 1.6f);
		idleFor(1000);
		assertEquals(asList("Three", "Two"), titles(MediaPlayerService.getPlayList()));
		assertEquals("One", text(R.id.nowplaying_title_textView));
	}

	@Test
	public void anUpcomingSongsMenuAddsItToAPlaylist() throws Exception {
		library("One", "Two");
		ListView list = view(R.id.upcomingListview);
		// Opens the menu of the first upcoming row, Two.
		list.getChildAt(0).findViewById(R.id.playlist_item_menu_imageButton).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// Fires the menu's listener directly with the "add to playlist" item.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.upcoming_popup_addToPlaylist));
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView playlists = dialog.findViewById(R.id.popup_playlist_listview);
		assertEquals("Recently Added", ((TextView) playlists.getAdapter().getView(0, null, playlists)
				.findViewById(R.id.popup_playlist_listview_item_name_textView)).getText().toString());
		playlists.performItemClick(null, 0, 0);
		run();
		// Index 2 of the first playlist row holds its file path.
		File recentlyAdded = new File(MediaPlayerService.getMp3DatabaseData().getAllPlaylistsArray().get(0)[2]);
		List<String> lines = FileUtils.readLines(recentlyAdded, "UTF-8");
		// The song is appended: four lines in all, the last being Two's path.
		assertEquals(4, lines.size());
		assertEquals(MediaPlayerService.getMp3DatabaseData().getMp3(id("Two")).getFilePath(), lines.get(3));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void clearAllEmptiesTheUpcomingListAndDisablesItself() throws Exception {
		library("One", "Two", "Three");
		// Songs are queued from other screens; Now Playing sets the button as it comes back.
		open(1);
		open(0);
		ImageButton clearAll = view(R.id.clear_all_imageButton);
		// The button is both activated and clickable while songs are queued.
		assertTrue(clearAll.isActivated() && clearAll.isClickable());
		click(R.id.clear_all_imageButton);
		assertEquals(0, MediaPlayerService.getPlayList().size());
		assertEquals(0, ((ListView) view(R.id.upcomingListview)).getChildCount());
		assertEquals("One", text(R.id.nowplaying_title_textView));
		// Both flags are off once the queue is empty.
		assertFalse(clearAll.isActivated() || clearAll.isClickable());
	}
}
