package com.peltera.shuffleemup.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.peltera.shuffleemup.services.MediaPlayerService;

import org.apache.log4j.Logger;

/** 
 * This class receives and handles external media key events.
 */

public class RemoteControlReceiver extends BroadcastReceiver {

	private boolean callButtonClick;
    static final long CLICK_DELAY = 500;
	static final long CLICK_OVER = 1500;
	static long lastClick = 0;
	static long currentClick = System.currentTimeMillis();
	static int clickCount = 1;
	private static final Logger log = Logger.getLogger(RemoteControlReceiver.class.getSimpleName());

	@Override
	public void onReceive(Context context, Intent intent) {
		
		log.info("Headset Button android.intent.action.MEDIA_BUTTON Intent received");
		// Only MEDIA_BUTTON intents are handled; anything else is just logged.
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			log.info("KeyEvent: " + event);
			
			// Check for media keys
			// If play key is pressed
			if (KeyEvent.KEYCODE_MEDIA_PLAY == event.getKeyCode()
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				log.info("KEYCODE_MEDIA_PLAY");
				
				// Call the service with play
				MediaPlayerService.play(MediaPlayerService.getPlayTrack());
			// If pause key is pressed
			} else if (KeyEvent.KEYCODE_MEDIA_PAUSE == event.getKeyCode()
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				log.info("KEYCODE_MEDIA_PAUSE");
				
				// Call the service with pause
				MediaPlayerService.pause();
			// If headset hook key is pressed
			} else if (KeyEvent.KEYCODE_HEADSETHOOK == event.getKeyCode()
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				log.info("KEYCODE_HEADSETHOOK");
				
				// Read the key input
				Bundle b = intent.getExtras();
				// k comes from the same EXTRA_KEY_EVENT extra as event, so it is already known to
				// be ACTION_DOWN here.
				KeyEvent k = (KeyEvent) b.get(Intent.EXTRA_KEY_EVENT);
										
				// Check if the key has been pressed
				if (k.getAction() == KeyEvent.ACTION_DOWN) {						
					// Hook clicks reach the service as the "HeadsetButtonClick" action, which
					// starts the service if it is not running.
					Intent serviceIntent = new Intent(context, MediaPlayerService.class);
					serviceIntent.setAction("HeadsetButtonClick");
					context.startService(serviceIntent);
				}

			// If next key is pressed
			} else if (KeyEvent.KEYCODE_MEDIA_NEXT == event.getKeyCode()
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				log.info("KEYCODE_MEDIA_NEXT");
				
				// Call the service with next
				MediaPlayerService.nextTrack();
			// If back key is pressed
			} else if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == event.getKeyCode()
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				log.info("KEYCODE_MEDIA_PREVIOUS");
				
				// Call the service with previous
				MediaPlayerService.previousTrack();
			}
		}
	}
	
}
