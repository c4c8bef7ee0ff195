/*
 * Starts HeadsetListenerService on every broadcast this receiver gets, then logs it; the intent's
 * action is never checked.
 */
package com.peltera.shuffleemup.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peltera.shuffleemup.services.HeadsetListenerService;

import org.apache.log4j.Logger;

public class BootReceiver extends BroadcastReceiver {

	private static final Logger log = Logger.getLogger(BootReceiver.class.getSimpleName());

	@Override
	public void onReceive(Context context, Intent intent) {
		// Create the service intent
		Intent startCerviceIntent = new Intent(context, HeadsetListenerService.class);
		// Start the service
		context.startService(startCerviceIntent);
		log.info("HeadsetListenerService Started from BootReceiver");

	}

}
