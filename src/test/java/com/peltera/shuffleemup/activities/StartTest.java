/*
 * Checks how the app starts under Robolectric. The launcher intent builds Splash, and the shadow
 * application records each activity and service start so the tests can read them back in order. On
 * a first launch Splash opens Intro and starts the headset listener, the player and the scan
 * services. On a later launch, with the first-load flag cleared and both services already created,
 * it goes straight to MainActivity and starts nothing. Intro's last slide, a boot broadcast and
 * billing callbacks fed in directly cover the rest, while nextScreen polls because Splash opens
 * its next screen from its own thread.
 */
package com.peltera.shuffleemup.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.github.paolorotolo.appintro.R;
import com.peltera.shuffleemup.Host;
import com.peltera.shuffleemup.billing.IabHelper;
import com.peltera.shuffleemup.billing.IabResult;
import com.peltera.shuffleemup.billing.Inventory;
import com.peltera.shuffleemup.services.HeadsetListenerService;
import com.peltera.shuffleemup.services.MediaPlayerService;
import com.peltera.shuffleemup.services.ScanFilesOnPhoneService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

/**
 * Jobs 1, 2, 21 (boot) and 26: Splash started as Android's launcher starts it, Intro, BootReceiver
 * and the dormant purchase gate.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * getNextStartedService and getNextStartedActivity each take entries off this record in start
	 * order, so a test's asserts must follow the order in which the app starts things.
	 */
	private final ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
	/**
	 * Same action and category the launcher sends, so Splash sees an ordinary launch.
	 */
	private final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

	@Test
	public void firstStartStartsServicesScanAndIntro() throws Exception {
		// setup() runs the whole create-start-resume path, but the next screen is still awaited
		// separately through nextScreen.
		Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
		assertEquals(Intro.class.getName(), nextScreen().getComponent().getClassName());
		// The three service checks pop entries in start order: headset listener, then player, then
		// scanner; starting them in another order fails these lines.
		assertEquals(HeadsetListenerService.class.getName(), system.getNextStartedService().getComponent().getClassName());
		assertEquals(MediaPlayerService.class.getName(), system.getNextStartedService().getComponent().getClassName());
		Intent scan = system.getNextStartedService();
		assertEquals(ScanFilesOnPhoneService.class.getName(), scan.getComponent().getClassName());
		assertEquals("Scan", scan.getAction());
		assertTrue(splash.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void laterStartFindsRunningServicesAndOpensMain() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// commit() writes the flag before Splash is built and reads it; false marks the intro as
		// already done.
		app.getSharedPreferences("ShuffleEmUp_Install_Prefs", Context.MODE_PRIVATE).edit().putBoolean("firstLoad", false).commit();
		// Creating both services here is what lets Splash find them running, so the null check at
		// the end shows it started neither again.
		Robolectric.buildService(HeadsetListenerService.class).create();
		Robolectric.buildService(MediaPlayerService.class).create();
		// Idling flushes anything the two services posted while being created, and clearing the
		// record then leaves only the starts Splash makes.
		shadowOf(Looper.getMainLooper()).idle();
		system.clearStartedServices();
		Robolectric.buildActivity(Splash.class, launch).setup();
		assertEquals(MainActivity.class.getName(), nextScreen().getComponent().getClassName());
		assertNull(system.getNextStartedService());
	}

	@Test
	public void introHasSixSlidesAndDoneOpensMain() {
		Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
		ViewPager pager = intro.findViewById(R.id.view_pager);
		assertEquals(6, pager.getAdapter().getCount());
		// Slide index 5 is the last of the six, the one where the Done button is visible.
		pager.setCurrentItem(5);
		View done = intro.findViewById(R.id.done);
		assertEquals(View.VISIBLE, done.getVisibility());
		done.performClick();
		// Read with a default of true, so the check fails unless Done actually wrote false.
		assertFalse(intro.getSharedPreferences("ShuffleEmUp_Install_Prefs", Context.MODE_PRIVATE).getBoolean("firstLoad", true));
		assertEquals(MainActivity.class.getName(), system.getNextStartedActivity().getComponent().getClassName());
		assertTrue(intro.isFinishing());
	}

	@Test
	public void bootStartsHeadsetListener() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast is delivered through the main looper, so the service start only shows
		// after idling.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(HeadsetListenerService.class.getName(), system.getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void purchaseGateStaysClosedWithUnpaidBilling() {
		// Only create() runs here, and the inventory callback is then called by hand rather than
		// through a billing connection.
		Splash splash = Robolectric.buildActivity(Splash.class, launch).create().get();
		// Response code 0 with an empty Inventory, meaning no purchase is owned, which is what
		// raises the trial-expired dialog checked next.
		splash.gotInventoryListener.onQueryInventoryFinished(new IabResult(0, "OK"), new Inventory());
		AlertDialog trialExpired = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.getString(com.peltera.shuffleemup.R.string.trial_expired),
				shadowOf(trialExpired).getTitle().toString());
		// The purchase flow runs on a fresh helper with Splash's own finished listener, and Splash
		// then finishes without opening any screen.
		new IabHelper().launchPurchaseFlow(splash, "full_version", 10001, splash.purchaseFinishedListener, "fullVersion");
		assertTrue(splash.isFinishing());
		assertNull(system.getNextStartedActivity());
	}

	/** Runs the main looper until the app asks for its next screen (Splash waits on its own thread). */
	private Intent nextScreen() throws Exception {
		// A one-element array lets the lambda hand back the intent it found, since a captured
		// local must be effectively final.
		Intent[] next = new Intent[1];
		// The assignment inside the condition keeps the first intent found; polling again
		// afterwards would pop a different entry.
		assertTrue("No screen opened", Host.waitFor(() -> (next[0] = system.getNextStartedActivity()) != null));
		return next[0];
	}
}
