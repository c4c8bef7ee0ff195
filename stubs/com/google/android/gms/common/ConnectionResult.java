/*
 * Stand-in for Google Play services, which are not served: why a GoogleApiClient (see there) could
 * not connect. There is no sign-in, so no failure has a resolution.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

/**
 * A failed connection: an error code and its message.
 */
public class ConnectionResult {

	/** The local Drive app folder could not be made. */
	public static final int INTERNAL_ERROR = 8;

	private final int errorCode;
	private final String errorMessage;

	public ConnectionResult(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * @return false: no activity can fix a local folder
	 */
	public boolean hasResolution() {
		return false;
	}

	/**
	 * There is no resolution to start.
	 *
	 * @throws IntentSender.SendIntentException always
	 */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		throw new IntentSender.SendIntentException("No resolution for: " + errorMessage);
	}
}
