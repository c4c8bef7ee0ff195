/*
 * Stand-in for Google Play services, which are not served: receives a Drive call's result.
 */
package com.google.android.gms.common.api;

/**
 * Called on the main thread with the result of a PendingResult.
 */
public interface ResultCallback<R extends Result> {
	void onResult(R result);
}
