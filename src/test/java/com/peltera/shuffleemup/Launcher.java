package com.peltera.shuffleemup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The program's start on this machine (README: "Start"). Copies the music folder given as
 * -Dmusic into external storage, starts Splash as Android's launcher does and then does the
 * system's part: starts each service and activity the app asks for, runs the main looper and
 * waits for the app's threads. The user's one step on a first start is Intro's Done button.
 * It prints what each screen reached shows and writes it as a PNG (-Dscreens, default target/screens).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	private final ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
	private final List<Service> services = new ArrayList<>();
	private Activity screen;
	private int startId;

	@Test
	public void start() throws Exception {
		java.util.logging.Logger.getLogger("org.jaudiotagger").setLevel(java.util.logging.Level.OFF);
		File music = new File(System.getProperty("music", "music"));
		File storage = new File(Environment.getExternalStorageDirectory(), "Music");
		if (music.isDirectory()) {
			FileUtils.copyDirectory(music, storage);
			for (File file : FileUtils.listFiles(storage, new String[] {"mp3", "m4a"}, true)) {
				TestMusic.tellLength(file.getAbsolutePath(),
						AudioFileIO.read(file).getAudioHeader().getTrackLength() * 1000);
			}
		} else {
			System.out.println("No music folder at " + music.getAbsolutePath());
		}
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		open(Robolectric.buildActivity(Splash.class, launch).setup().get());
		runSystem();
		View done = screen.findViewById(com.github.paolorotolo.appintro.R.id.done);
		if (done != null) {
			done.performClick();
			runSystem();
		}
	}

	/** Runs the main looper and the app's threads, starting what the app asks for, until all is quiet. */
	private void runSystem() throws Exception {
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < 2500) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent service = system.getNextStartedService();
			Intent activity = system.getNextStartedActivity();
			if (service != null) {
				startService(service);
			}
			if (activity != null) {
				open(Robolectric.buildActivity(
						Class.forName(activity.getComponent().getClassName()).asSubclass(Activity.class),
						activity).setup().get());
			}
			if (service != null || activity != null
					|| ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0) {
				quietSince = System.currentTimeMillis();
			}
			Thread.sleep(50);
		}
		show(screen);
	}

	private void startService(Intent intent) throws Exception {
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Service.class);
		for (Service running : services) {
			if (type.isInstance(running)) {
				running.onStartCommand(intent, 0, ++startId);
				return;
			}
		}
		Service service = Robolectric.buildService(type, intent).create().get();
		services.add(service);
		service.onStartCommand(intent, 0, ++startId);
	}

	private void open(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName() + " opened");
		screen = activity;
	}

	/** Prints the screen's visible texts and list rows and writes it as a PNG. */
	private void show(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== Screen: " + activity.getClass().getSimpleName()
				+ (activity.isFinishing() ? " (finishing)" : ""));
		print(root, "  ");
		File dir = new File(System.getProperty("screens", "target/screens"));
		dir.mkdirs();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(dir, activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== Picture: " + png.getAbsolutePath());
	}

	private void print(View view, String indent) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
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
