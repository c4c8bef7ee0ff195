package com.peltera.shuffleemup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.peltera.shuffleemup.services.MediaPlayerService;
import com.peltera.shuffleemup.services.ScanFilesOnPhoneService;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The device around the app, for the tests and the launcher. App and SentIntents are named in
 * robolectric.properties; run() does the system's part.
 */
public class Host {

	/**
	 * Each test's application, as a new process starts. A sandbox keeps the app's static fields from
	 * test to test. The app fixes its folders from external storage in them, and a device has one
	 * external storage: one folder, emptied as each test starts. The player's track lasts as long
	 * as the process: none yet.
	 */
	public static class App extends Application {
		@Override
		public void onCreate() {
			super.onCreate();
			File storage = new File("target/storage").getAbsoluteFile();
			FileUtils.deleteQuietly(storage);
			ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
			ReflectionHelpers.setStaticField(MediaPlayerService.class, "playTrack", null);
		}
	}

	/** Android hands a service a copy of the intent as it was sent; the app reuses and changes its intents. */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class SentIntents extends ShadowContextImpl {
		@Implementation
		@Override
		protected ComponentName startService(Intent service) {
			return super.startService(new Intent(service));
		}
	}

	protected final ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
	private final List<Service> services = new ArrayList<>();
	private int startId;
	/** How long all must stay quiet before run() returns. */
	protected long quietMillis = 100;
	/** The activity opened last. */
	protected Activity opened;

	/**
	 * The system's part: runs the main looper, starts each service and activity the app asks for
	 * and waits for the app's threads, until all is quiet.
	 */
	public void run() throws Exception {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (long quiet = System.currentTimeMillis(); System.currentTimeMillis() - quiet < quietMillis; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent service = system.getNextStartedService();
			Intent activity = system.getNextStartedActivity();
			if (service != null) {
				start(service);
			}
			if (activity != null) {
				open(Robolectric.buildActivity(type(activity, Activity.class), activity).setup().get());
			}
			if (service != null || activity != null || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
				quiet = System.currentTimeMillis();
			}
		}
	}

	/** Hands the intent to its service, made when it is not running yet. */
	private void start(Intent intent) throws Exception {
		Class<? extends Service> type = type(intent, Service.class);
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

	private static <T> Class<? extends T> type(Intent intent, Class<T> kind) throws Exception {
		return Class.forName(intent.getComponent().getClassName()).asSubclass(kind);
	}

	/** Starts the app's scan of its scan paths as Splash and Settings do, and runs it. */
	public void scan() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		app.startService(new Intent(app, ScanFilesOnPhoneService.class).setAction("Scan"));
		run();
	}

	protected void open(Activity activity) {
		opened = activity;
	}

	@After
	public void stopServices() {
		for (Service service : services) {
			service.onDestroy();
		}
	}

	/** Runs the main looper while the app's threads work until the condition holds (at most 30 s); whether it holds. */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; !condition.call(); i++) {
			if (i == 600) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return true;
	}
}
