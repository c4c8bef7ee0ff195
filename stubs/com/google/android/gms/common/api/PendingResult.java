/*
 * Stand-in for Google Play services, which are not served: a Drive call's result, handed to its
 * callback on the main thread. The local Drive calls do their work when called, so the result is
 * already there.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * The result of a call, delivered through setResultCallback.
 */
public class PendingResult<R extends Result> {

	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	/**
	 * Posts the result to the callback on the main looper.
	 */
	public void setResultCallback(final ResultCallback<? super R> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(result);
			}
		});
	}
}
