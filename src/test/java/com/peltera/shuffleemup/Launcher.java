/*
 * Copies the music folder named by -Dmusic into external storage and tells ShadowMediaPlayer each
 * mp3 and m4a length as read by jaudiotagger. It then opens Splash with a launcher intent and lets
 * Host.run start whatever the app asks for until all is quiet. show prints the visible texts and
 * list rows of the screen reached and saves it as a PNG. If that screen has AppIntro's Done
 * button, start clicks it and shows the next screen. The override of open announces every
 * activity, including those that run() starts from intents.
 */
package com.peltera.shuffleemup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.peltera.shuffleemup.activities.Splash;

import org.apache.commons.io.FileUtils;
import org.jaudiotagger.audio.AudioFileIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start on this machine (README: "Start"). Copies the music folder given as
 * -Dmusic into external storage, starts Splash as Android's launcher does and then does the
 * system's part (Host.run). The user's one step on a first start is Intro's Done button.
 * It prints what each screen reached shows and writes it as a PNG (-Dscreens, default target/screens).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends Host {

	@Test
	public void start() throws Exception {
		// jaudiotagger logs through java.util.logging, so switching it off leaves only the screen
		// printouts in the output.
		java.util.logging.Logger.getLogger("org.jaudiotagger").setLevel(java.util.logging.Level.OFF);
		// Host.run returns only after this long without a new service, activity or pool task, so a
		// scan of a real folder gets 2.5 s of quiet instead of the 100 ms default.
		quietMillis = 2500;
		File music = new File(System.getProperty("music", "music"));
		// Host.App points external storage at target/storage and empties it as the app is created,
		// so the copy lands in a fresh folder on each start.
		File storage = new File(Environment.getExternalStorageDirectory(), "Music");
		if (music.isDirectory()) {
			FileUtils.copyDirectory(music, storage);
			// Only these two extensions are measured; the length in seconds times 1000 gives
			// milliseconds, so a 215 s track is told as 215000.
			for (File file : FileUtils.listFiles(storage, new String[] {"mp3", "m4a"}, true)) {
				TestMusic.tellLength(file.getAbsolutePath(),
						AudioFileIO.read(file).getAudioHeader().getTrackLength() * 1000);
			}
		} else {
			// The copy is skipped and the start goes on with an empty Music folder.
			System.out.println("No music folder at " + music.getAbsolutePath());
		}
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() takes the activity through create, start and resume as a launched activity would
		// go.
		open(Robolectric.buildActivity(Splash.class, launch).setup().get());
		run();
		show(opened);
		// This finds null when the screen reached has no such view, so the second step runs only
		// when the intro is showing.
		View done = opened.findViewById(com.github.paolorotolo.appintro.R.id.done);
		if (done != null) {
			done.performClick();
			run();
			show(opened);
		}
	}

	@Override
	protected void open(Activity activity) {
		// Every activity is printed before being recorded as opened, so the output lists each
		// screen in the order it opened.
		System.out.println("== " + activity.getClass().getSimpleName() + " opened");
		super.open(activity);
	}

	/** Prints the screen's visible texts and list rows and writes it as a PNG. */
	private void show(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== Screen: " + activity.getClass().getSimpleName()
				+ (activity.isFinishing() ? " (finishing)" : ""));
		print(root, "  ");
		File dir = new File(System.getProperty("screens", "target/screens"));
		dir.mkdirs();
		// The decor view is measured exactly at 480 by 800 and laid out to the bitmap's size, so
		// draw fills the whole picture.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The file is named after the activity class, so a later screen of the same class
		// overwrites the earlier picture.
		File png = new File(dir, activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== Picture: " + png.getAbsolutePath());
	}

	private void print(View view, String indent) {
		// isShown is false when the view or any ancestor is not visible, so a hidden subtree is
		// skipped whole.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		// Rows come from the adapter, not from the children, so rows scrolled out of view are
		// listed too. getView with a null convertView builds a fresh row each time. The else keeps
		// the adapter view's own children from being walked a second time.
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) view;
			System.out.println(indent + "list of " + list.getAdapter().getCount() + " rows:");
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				System.out.println(indent + "  " + texts(list.getAdapter().getView(i, null, list)));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}

	/**
	 * A TextView gives its text, and a group joins its non-empty child texts with " | ", so a row
	 * holding "One" and "Blue" prints "One | Blue". Any other view gives "".
	 */
	private String texts(View row) {
		if (row instanceof TextView) {
			return ((TextView) row).getText().toString();
		}
		StringBuilder line = new StringBuilder();
		if (row instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
				String text = texts(((ViewGroup) row).getChildAt(i));
				if (!text.isEmpty()) {
					line.append(line.length() > 0 ? " | " : "").append(text);
				}
			}
		}
		return line.toString();
	}
}
