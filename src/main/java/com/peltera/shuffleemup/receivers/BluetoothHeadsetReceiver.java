package com.peltera.shuffleemup.receivers;

import android.bluetooth.BluetoothA2dp;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.peltera.shuffleemup.activities.Splash;
import com.peltera.shuffleemup.services.MediaPlayerService;

import org.apache.log4j.Logger;

/**
 * This class receives and handles Bluetooth headset connections. If a headset is
 * connected and the user has selected "headphonesPluggedInPlay", the app will start.
 * If a headset is disconnected while playing, playback is paused.
 */

public class BluetoothHeadsetReceiver extends BroadcastReceiver {

	/**
	 * Nothing in this class reads or writes this value or the serviceActive flag.
	 */
	public final static String SERVICE_ACTIVE = "com.peltera.SERVICE_ACTIVE";
	private static final Logger log = Logger.getLogger(BluetoothHeadsetReceiver.class.getSimpleName());
	private boolean serviceActive;
	
	@Override
	public void onReceive(Context context, Intent intent) {

		log.info("Bluetooth Headset android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED Intent received");
		// Get shared prefs
		SharedPreferences sharedPrefs = context.getSharedPreferences("ShuffleEmUp_Prefs", Context.MODE_PRIVATE);
		@SuppressWarnings("unused")
		SharedPreferences.Editor sharedPrefEditor = sharedPrefs.edit();
			
		// Get setting shared prefs
		SharedPreferences settingPrefs = context.getSharedPreferences("com.peltera.shuffleemup_preferences", Context.MODE_PRIVATE);
		@SuppressWarnings("unused")
		SharedPreferences.Editor settingPrefEditor = settingPrefs.edit();
		
		// Check if headset connected
		int bluetoothHeadsetAudioState = -2;
		
		// Only the A2DP connection-state broadcast sets the state; for any other action it stays
		// -2 and the receiver does nothing.
		if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
			// The fallback -2 matches no A2DP connection state, so a missing extra falls through
			// both branches below.
			bluetoothHeadsetAudioState = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, -2);
			log.info("bluetoothHeadsetAudioState: " + bluetoothHeadsetAudioState);
		}
		
		// If connected
		if (bluetoothHeadsetAudioState == BluetoothA2dp.STATE_CONNECTED) {
			log.info("State =  Bluetooth Headset connected");

			// Check is headset connected setting is true
			if (settingPrefs.getBoolean("headphonesPluggedInPlay", false)) {

				// Start the Splash Activity with an action to start the player on create
				log.info("Starting Splash from Receiver");
		    	Intent splashIntent = new Intent(context, Splash.class);
		    	splashIntent.setAction("StartMediaService");
		    	// A receiver's context is not an Activity, so starting an activity from it needs
		    	// FLAG_ACTIVITY_NEW_TASK.
		    	splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(splashIntent);
			}
		// If disconnected
		} else if (bluetoothHeadsetAudioState == BluetoothA2dp.STATE_DISCONNECTED) {
			log.info("State =  Bluetooth Headset Disconnected");
			
			// if media player playing, call it via the service
			if (MediaPlayerService.getMediaPlayer() != null
					&& MediaPlayerService.getMediaPlayer().getPlayWhenReady()) {
				// A pause is sent only when a player exists and is set to play, so a disconnect
				// while idle or paused sends nothing.
				Intent serviceIntent = new Intent(context, MediaPlayerService.class);
				serviceIntent.setAction("Pause");
				context.startService(serviceIntent);
			}
		}
	} 
	
}
