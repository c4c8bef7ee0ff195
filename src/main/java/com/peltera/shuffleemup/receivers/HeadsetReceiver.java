package com.peltera.shuffleemup.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.peltera.shuffleemup.activities.Splash;
import com.peltera.shuffleemup.services.MediaPlayerService;

import org.apache.log4j.Logger;

/** 
 * This class receives and handles headset connections. If a headset is
 * connected and the user has selected "headphonesPluggedInPlay", the app will start.
 * If a headset is disconnected while playing, playback is paused.
**/

public class HeadsetReceiver extends BroadcastReceiver {

	public final static String SERVICE_ACTIVE = "com.peltera.SERVICE_ACTIVE";
	private static final Logger log = Logger.getLogger(HeadsetReceiver.class.getSimpleName());
	private boolean serviceActive;
	private boolean headsetConnected = false;
    private boolean headphonesPluggedInPlay;
	
	@Override
	public void onReceive(Context context, Intent intent) {

		log.info("ACTION_HEADSET_PLUG Intent received");
		// Get shared prefs
		SharedPreferences sharedPrefs = context.getSharedPreferences("ShuffleEmUp_Prefs", Context.MODE_PRIVATE);
		@SuppressWarnings("unused")
		SharedPreferences.Editor sharedPrefEditor = sharedPrefs.edit();
		
		// Get setting shared prefs
		SharedPreferences settingPrefs = context.getSharedPreferences("com.peltera.shuffleemup_preferences", Context.MODE_PRIVATE);
		@SuppressWarnings("unused")
		SharedPreferences.Editor settingPrefEditor = settingPrefs.edit();
		
		// Check if headset connected
		if (intent.hasExtra("state")) {
			
			// If connected
			if (intent.getIntExtra("state", 0) == 1) {
				log.info("State =  Headset connected");
				// This flag belongs to the receiver instance and is not read here.
				headsetConnected = true;
				
				// Check is headset connected setting is true
				if (settingPrefs.getBoolean("headphonesPluggedInPlay", false)){

					// Start the Splash Activity with an action to start the player on create
					log.info("Starting Splash from Receiver");
			    	Intent splashIntent = new Intent(context, Splash.class);
			    	splashIntent.setAction("StartMediaService");
			    	// A receiver's context is not an Activity, so starting an activity from it
			    	// needs FLAG_ACTIVITY_NEW_TASK.
			    	splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(splashIntent);
				}
			// If disconnected
			} else if (intent.getIntExtra("state", 0) == 0) {
				log.info("State =  Headset disconnected");
				
				// if media player playing, call it via the service
				if (MediaPlayerService.getMediaPlayer() != null
						&& MediaPlayerService.getMediaPlayer().getPlayWhenReady()) {
					// A pause is sent only when a player exists and is set to play, so unplugging
					// while idle or paused sends nothing.
					Intent serviceIntent = new Intent(context, MediaPlayerService.class);
					serviceIntent.setAction("Pause");
					context.startService(serviceIntent);
				}
			}
		}
	} 
	
}
