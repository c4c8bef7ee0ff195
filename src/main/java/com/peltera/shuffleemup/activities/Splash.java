/*
 * Entry activity that sets up log4j and a crash handler, opens the settings, shared and install
 * preference files, and exposes the first two through static getters. A launch with action
 * "StartMediaService" hands playback straight to MediaPlayerService as "HeadsetPlay" and closes.
 * Any other launch goes through runApp, which probes HeadsetListenerService and MediaPlayerService
 * with ordered broadcasts and starts each one that does not answer. After that it opens Intro on
 * the first launch or MainActivity otherwise. The billing listeners record a full-version purchase
 * in SecurePreferences and continue into runApp, or show a dialog that offers the purchase or
 * closes the screen.
 */
package com.peltera.shuffleemup.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.billing.IabHelper;
import com.peltera.shuffleemup.billing.IabResult;
import com.peltera.shuffleemup.billing.Inventory;
import com.peltera.shuffleemup.billing.Purchase;
import com.peltera.shuffleemup.services.HeadsetListenerService;
import com.peltera.shuffleemup.services.MediaPlayerService;
import com.peltera.shuffleemup.services.ScanFilesOnPhoneService;
import com.peltera.shuffleemup.utilities.CloudBackedSharedPreferences;
import com.peltera.shuffleemup.utilities.ConfigureLog4J;
import com.peltera.shuffleemup.utilities.InstallInfo;
import com.peltera.shuffleemup.utilities.Log4jExceptionHandler;
import com.peltera.shuffleemup.utilities.SecurePreferences;

import java.io.File;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Splash screen activity
 * Starts the background services and loads the intro or main interface
 */
public class Splash extends Activity {

	/**
	 * Logger named by the class's simple name.
	 */
	private static final Logger log = Logger.getLogger(Splash.class.getSimpleName());

	/**
	 * Static so the getters near the end can hand them to other classes; they stay null until
	 * onCreate has run.
	 */
	private static SharedPreferences settingPrefs;
	private static SharedPreferences sharedPrefs;
	private static SharedPreferences installPrefs;

	private static SharedPreferences.Editor settingsEditor;
	private static SharedPreferences.Editor prefEditor;
	private static SharedPreferences.Editor installEditor;

	/**
	 * Delay in milliseconds before leaving the splash: 1000 ms is one second.
	 */
	private static int splashInterval = 1000;

	/**
	 * Holds the application context, not the activity, and the static getContext returns it.
	 */
	private static Context context;

	private String prefDeviceId;

	/**
	 * Read from the install preferences with a default of true, so a fresh install with no key
	 * counts as a first load until Intro stores false.
	 */
	private boolean firstLoad;

	private Date firstInstallDate;

	private InstallInfo installInfo;

	private ConfigureLog4J configureLog4J = new ConfigureLog4J();

	// In-app Billing Parameters
	private IabHelper iabHelper;
	private String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	private String fullVersionSku = "full_version";
	/**
	 * Starts false; onCreate replaces it from SecurePreferences, and the inventory listener
	 * replaces it from the store.
	 */
	private boolean fullVersion = false;	
	private SecurePreferences securePreferences;

	
	/**
	 * runApp sends these actions as ordered broadcasts and takes a result code set by a receiver
	 * to mean the matching service is running.
	 */
	public static final String SERVICE_ACTIVE = "com.peltera.SERVICE_ACTIVE";
	public static final String HEADSET_SERVICE_ACTIVE = "com.peltera.HEADSET_SERVICE_ACTIVE";
	private Intent serviceIntent;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set up log4j logging
		configureLog4J.configure();
		// Installed before the rest of onCreate, so later crashes reach Log4jExceptionHandler.
		Thread.setDefaultUncaughtExceptionHandler(new Log4jExceptionHandler(this));

		log.info("onCreate(..)");
		// Window features must be requested before setContentView, so this and the fullscreen
		// flags come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);

		// Set content view to splash screen
		setContentView(R.layout.activity_splash);
		
		// Set context
		context = getApplicationContext();
		
		// Set Volume Control for MUSIC
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize preferences
		settingPrefs = getSharedPreferences("com.peltera.shuffleemup_preferences", Context.MODE_PRIVATE);
		sharedPrefs = getSharedPreferences("ShuffleEmUp_Prefs", Context.MODE_PRIVATE);
		installPrefs = getSharedPreferences("ShuffleEmUp_Install_Prefs", Context.MODE_PRIVATE);
		
		installEditor = installPrefs.edit();

		// Holds fullVersion and prefDeviceId as strings.
		securePreferences = new SecurePreferences(getApplicationContext(), "preferences", "YOUR_SECURE_PREFERENCES_KEY", true);

		// Cloud Backed Shared Preferences
		BackupManager backupManager = new BackupManager(this);
		CloudBackedSharedPreferences cloudSettingPreferences = new CloudBackedSharedPreferences(settingPrefs, backupManager);
		CloudBackedSharedPreferences cloudSharedPreferences = new CloudBackedSharedPreferences(sharedPrefs, backupManager);		
		// Both editors write through wrappers that share the one BackupManager.
		settingsEditor = cloudSettingPreferences.edit();
		prefEditor = cloudSharedPreferences.edit();

		//Check for first time load
		firstLoad = installPrefs.getBoolean("firstLoad", true);

		installInfo = new InstallInfo(sharedPrefs, prefEditor, context);

		// Set saved local variables	
		if(securePreferences.getString("fullVersion") != null){
			// parseBoolean gives true only for "true", ignoring case; any other stored string
			// gives false.
			fullVersion = Boolean.parseBoolean(securePreferences.getString("fullVersion"));
		} else {
			fullVersion = false;
		}

		if(securePreferences.getString("prefDeviceId") != null){
			prefDeviceId = securePreferences.getString("prefDeviceId");
		} else {
			prefDeviceId = "";
		}

		String deviceId = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);

		log.info("Trail or full version!");
		// Start media service directly when launched from headset
		if(getIntent().getAction().equals("StartMediaService")){
			// A headset launch skips runApp, so there is no splash delay, no intro and no service
			// probing.
			log.info("Running Service from headset Action");
			serviceIntent = new Intent(context, MediaPlayerService.class);
			serviceIntent.setAction("HeadsetPlay");
			context.startService(serviceIntent);
			finish();
		} else {
			runApp();
		}
	}

	/**
	 * Starts the file scan only on a first launch; it is called from the worker thread just before
	 * Intro opens.
	 */
	private void onFirstLoad(){
		if(firstLoad){
			Intent scanFilesService = new Intent(getApplicationContext(), 
					ScanFilesOnPhoneService.class);
			scanFilesService.setAction("Scan");
			startService(scanFilesService);
		}
	}

	private void runApp(){
		// Sent with an initial result code of 0 and a final receiver that runs after all others.
		// If no receiver raised the code, it is still 0 (or below), and HeadsetListenerService is
		// started.
		context.sendOrderedBroadcast(new Intent(HEADSET_SERVICE_ACTIVE), null, new BroadcastReceiver() {//Check if Headset Listener Service is running
			
			@Override
            public void onReceive(Context context, Intent intent) {
				log.info("sendOrderedBroadcast - HeadsetListenerService - onReceive()");
                int result = getResultCode();
                if (result <= 0) {
                    // No response, service could not be active
                	log.info("Starting HeadsetListenerService");
                	Intent headsetListenerIntent = new Intent(context, HeadsetListenerService.class);
                	context.startService(headsetListenerIntent);
                }
            }
		}, null, 0, null, null); //Starts Headset Listener Service if it isn't running
		
		//Check if Activity started to open a file
		if(Intent.ACTION_VIEW.equals(getIntent().getAction()))
        {
			// ACTION_VIEW means the app was asked to open a file: its path goes to
			// MediaPlayerService as "FilePlay".
			File tempFile = new File(getIntent().getData().getPath());
			
			serviceIntent = new Intent(context, MediaPlayerService.class);
			serviceIntent.setAction("FilePlay");
			serviceIntent.putExtra("filePath", getIntent().getData().getPath());
			context.startService(serviceIntent);
			// finish only schedules closing; execution continues into the media service probe
			// below.
			finish();
        }
		
		// Same probe for MediaPlayerService, but here only a result of exactly 0 starts the
		// service.
		context.sendOrderedBroadcast(new Intent(SERVICE_ACTIVE), null, new BroadcastReceiver() {//Check if Media Service is running
			
			@Override
            public void onReceive(Context context, Intent intent) {
            	log.info("sendOrderedBroadcast - MediaPlayerService - onReceive()");
                int result = getResultCode();
                if (result == 0) {
                    // No response, service could not be active
                	log.info("Starting MediaPlayerService");
                	serviceIntent = new Intent(context, MediaPlayerService.class);
                	// An empty action marks a plain start, as opposed to "HeadsetPlay" or
                	// "FilePlay".
                	serviceIntent.setAction("");
                    context.startService(serviceIntent);
                    // The wait runs on a worker thread so the splash layout stays on screen;
                    // startActivity and finish are called from that thread.
                    Thread thread = new Thread(){
            			@Override
            			public void run() {
            				try {
            					if(firstLoad){
                					// First launch: wait, start the scan, then show Intro in place
                					// of MainActivity.
                					sleep(splashInterval);
                					onFirstLoad();
                					startActivity(new Intent(getApplicationContext(), Intro.class));
                					finish();
                				} else {
                					log.info("Starting Splash");
                					sleep(splashInterval);
                					startActivity(new Intent(getApplicationContext(), MainActivity.class));
                					finish();
                				}
            				} catch (InterruptedException e) {
            					// If the sleep is interrupted, the trace is printed and no screen
            					// is opened.
            					e.printStackTrace();
            				}
            			}
            		};
            		thread.start();
                } else {
                	log.info("Service already active");
                	// The service was already running. A first launch still waits and goes to
                	// Intro; otherwise MainActivity opens with no delay.
                	Thread thread = new Thread(){
                   		@Override
                   		public void run() {
                   			try {                   			
                   				if(firstLoad){
                   					sleep(splashInterval);
                   					onFirstLoad();
                   					startActivity(new Intent(getApplicationContext(), Intro.class));
                   					finish();
                   				} else {
                   					log.info("Going to Player");
                   					startActivity(new Intent(getApplicationContext(), MainActivity.class));
                   					finish();
                   				}
                       		} catch (InterruptedException e) {
                			e.printStackTrace();
                			}
                   		}
                   	};
                	thread.start();
                }
            }
       }, null, 0, null, null); //Starts Media Service if it isn't running
	}


	/**
	 * Query google play inventory for full purchase
	 */
	IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// On success, the stored full-version flag is set from whether the inventory holds the
		// full_version SKU.
		@Override
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			log.info("Query Finished");
			// Check to see if there was an error setting up the In-Apps
			if(result.isFailure()){
				// A failed query only logs; neither runApp nor the dialog runs.
				log.info("Problem setting up In-app Billing: " + result);	
			}else{
				// Check if user has full_version SKU
				fullVersion = inventory.hasPurchase(fullVersionSku);
				log.info("Full Version: " + fullVersion);

				if(fullVersion){
					log.info("Full version - Running App");
					// Saves the flag and the current ANDROID_ID so onCreate can read them on later
					// launches.
					securePreferences.put("fullVersion", "true");
					securePreferences.put("prefDeviceId", Settings.Secure.getString(getContentResolver(),
							Settings.Secure.ANDROID_ID));

					// Same headset shortcut as onCreate; the return keeps runApp from running.
					if(getIntent().getAction().equals("StartMediaService")){
						log.info("Running Service from headset Action");
						serviceIntent = new Intent(context, MediaPlayerService.class);
						serviceIntent.setAction("HeadsetPlay");
						context.startService(serviceIntent);
						finish();
						return;
					}				

					runApp();
				} else {
					log.info("Trial Over");
					TrialExpiredAlert();
				}			
			}
		}
	};

	/**
	 * Handles the result of the full version purchase flow:
	 * runs the app on success, otherwise finishes the splash screen
	 */
	IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener(){
		   // Purchase results arrive here through onActivityResult: failure closes the splash,
		   // success shows a thanks toast and continues with runApp, and any other result also
		   // closes.
		   @Override
		   public void onIabPurchaseFinished(IabResult result, Purchase purchase){
			   log.info("Result: " + result.toString());			   
			   if(result.isFailure()){
				   log.info("Error purchasing: " + result);
				   finish();
				   return;
			   }else if(result.isSuccess()){
				   log.info("Full Version Purchased!");
				   Toast.makeText(Splash.this, R.string.thankyou_for_purchase, Toast.LENGTH_SHORT).show();

				   //Run App after successful purchase
				   runApp();
			   } else {
				   finish();
				   return;
			   }
		   }
	};

	/**
	 * Give user option to purchase full version or close the app
	 */
	public void TrialExpiredAlert() {
		// OK starts the purchase flow with request code 10001 and payload "fullVersion"; Cancel
		// closes the splash.
		log.info("TrialExpiredAlert(...)");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(context.getResources().getString(R.string.trial_expired))
		.setMessage(context.getResources().getString(R.string.trial_expired_msg));

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				log.info("OK Was Clicked");
				//Launch iabHelper purchase flow here
				iabHelper.launchPurchaseFlow(Splash.this, fullVersionSku, 10001, purchaseFinishedListener, "fullVersion");
			}
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// User cancelled the dialog
				log.info("Cancel Was Clicked");
				finish();
			}
		});

		// Initialize and Show Dialog
		builder.show();
	}

	/**
	 * Each getter logs and returns the static reference set by onCreate.
	 */
	public static SharedPreferences getSettingPrefs(){
		log.info("getSettingPrefs()");
		return settingPrefs;
	}

	public static SharedPreferences.Editor getSettingsEditor(){
		log.info("getSettingsEditor()");
		return settingsEditor;
	}

	
	public static SharedPreferences getSharedPrefs(){
		log.info("getSharedPrefs()");
		return sharedPrefs;
	}

	public static SharedPreferences.Editor getPrefEditor(){
		log.info("getPrefEditor()");
		return prefEditor;
	}

	public static Context getContext(){
		log.info("getContext()");
		return context;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing helper sees every result first; only results it does not claim reach the
		// default handling.
		log.info("onActivityResult(" + requestCode + "," + resultCode + "," + data);
		//Let the billing helper handle purchase results
		if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			log.info("onActivityResult handled by IABUtil.");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Disposes the helper if present and clears the field so it is not reused.
		if (iabHelper != null) iabHelper.dispose();
		iabHelper = null;
	}


} 
//End of Splash class
