package com.peltera.shuffleemup.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.peltera.shuffleemup.receivers.HeadsetReceiver;
import com.peltera.shuffleemup.utilities.ConfigureLog4J;
import com.peltera.shuffleemup.utilities.Log4jExceptionHandler;

import org.apache.log4j.Logger;

/**
 * Keeps the wired-headset receiver registered for as long as the service lives and answers probes
 * on com.peltera.HEADSET_SERVICE_ACTIVE.
 */
public class HeadsetListenerService extends Service {

	/**
	 * Result code put on the probe broadcast; an ordered-broadcast sender sees 1 only while this
	 * service is registered.
	 */
	public static final int HEADSET_SERVICE_IS_ACTIVE = 1; //used to signal if the service is active or not

	// Shared Preferences
	private static SharedPreferences settingPrefs; // setting shared preference
	private static SharedPreferences.Editor settingsEditor; // edit setting shared preferences
	private static SharedPreferences sharedPrefs; // shared preference
	private static SharedPreferences.Editor prefEditor; // shared preferences editor
	private static final String PREF_NAME = "ShuffleEmUp_Prefs"; // shared preference name
	
	private static final Logger log = Logger.getLogger(HeadsetListenerService.class
			.getSimpleName());
	private ConfigureLog4J configureLog4J = new ConfigureLog4J();
	
	// Intent filter to identify when the HeadsetListenerService has started/is active
	private final IntentFilter headsetServiceActiveIntentFilter = new IntentFilter("com.peltera.HEADSET_SERVICE_ACTIVE");
	
	// Instance of the HeadsetReceiver so it can be registered
	private HeadsetReceiver headsetReceiver = new HeadsetReceiver();
	
	private final IntentFilter headsetPlugReceiverFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);

	// Receiver used to signal if the HeadsetListenerService has started/is active 
	private BroadcastReceiver heasdetServiceActiveReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			log.info("heasdetServiceActiveReceiver - onReceive()");
			// The result code has effect only when the probe is sent as an ordered broadcast.
			setResultCode(HEADSET_SERVICE_IS_ACTIVE);
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		// Used only in case of bound services.
		return null;
	}

	@Override
	public void onCreate() {
		// Call the log4j methods
		configureLog4J.configure();
		// Replaces the default handler for every thread in the process, not just this service.
		Thread.setDefaultUncaughtExceptionHandler(new Log4jExceptionHandler(this));
		
		log.info("onCreate()");
		
		// Get the default preferences for settings
		settingPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// These static fields stay null until onCreate has run in this process, and the getters
		// below return them as is.
		settingsEditor = settingPrefs.edit();
		
		// Get the shared preferences
		sharedPrefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		prefEditor = sharedPrefs.edit();
		
	    // Register headphoneReceiver to listen for headphone intent
		headsetPlugReceiverFilter.setPriority(Integer.MAX_VALUE);
		// ACTION_HEADSET_PLUG is sticky, so registering delivers the last plug state at once; a
		// headset already plugged in can start Splash here.
		registerReceiver(headsetReceiver, headsetPlugReceiverFilter);
		
		// Register heasdetServiceActiveReceiver to listen for intent to signal HeadsetListenerService is active 
		registerReceiver(heasdetServiceActiveReceiver, headsetServiceActiveIntentFilter);
		

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		log.info("onStartCommand(...)");
		// Restart this service if it is killed.
		return Service.START_STICKY;
	} 
	
	/**
	 * @return The settingPrefs
	 */
	public static SharedPreferences getSettingPrefs() {
		log.info("getSettingPrefs()");
		return settingPrefs;
	}

	/**
	 * @param settingPrefs
	 *            The settingPrefs to set
	 */
	public static void setSettingPrefs(SharedPreferences settingPrefs) {
		log.info("setSettingPrefs()");
		HeadsetListenerService.settingPrefs = settingPrefs;
	}

	/**
	 * @return The settingsEditor
	 */
	public static SharedPreferences.Editor getSettingsEditor() {
		log.info("getSettingsEditor()");
		return settingsEditor;
	}

	/**
	 * @param settingsEditor
	 *            The settingsEditor to set
	 */
	public static void setSettingsEditor(SharedPreferences.Editor settingsEditor) {
		log.info("setSettingsEditor()");
		HeadsetListenerService.settingsEditor = settingsEditor;
	}

	/**
	 * @return The sharedPrefs
	 */
	public static SharedPreferences getSharedPrefs() {
		log.info("getSharedPrefs()");
		return sharedPrefs;
	}

	/**
	 * @param sharedPrefs
	 *            The sharedPrefs to set
	 */
	public static void setSharedPrefs(SharedPreferences sharedPrefs) {
		log.info("setSharedPrefs()");
		HeadsetListenerService.sharedPrefs = sharedPrefs;
	}

	/**
	 * @return The prefEditor
	 */
	public static SharedPreferences.Editor getPrefEditor() {
		log.info("getPrefEditor()");
		return prefEditor;
	}

	/**
	 * @param prefEditor
	 *            The prefEditor to set
	 */
	public static void setPrefEditor(SharedPreferences.Editor prefEditor) {
		log.info("setPrefEditor()");
		HeadsetListenerService.prefEditor = prefEditor;
	}

    @Override 
    public void onDestroy() {
    	// Unregister the receivers
    	unregisterReceiver(heasdetServiceActiveReceiver);
    	unregisterReceiver(headsetReceiver);
    	super.onDestroy();
    } 
	
}
