/*
 * Stand-in for Google Play services, which are not served: a client that connects at once, with
 * no sign-in and no account, to a local Drive app folder:
 *
 *     <the context's files dir>/DriveAppFolder   (Context.getFilesDir(), the app's private storage)
 *
 * Drive files there are plain files named by their title (see com.google.android.gms.drive.Drive).
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Connection to the local Drive app folder. connect() calls back on the main thread: onConnected
 * once the folder is there, onConnectionFailed when it cannot be made.
 */
public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	/**
	 * Builds a client. Drive's app folder is the only API and scope there is, so addApi and
	 * addScope take them and need nothing more.
	 */
	public static class Builder {
		private final Context context;
		private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addApi(String api) {
			return this;
		}

		public Builder addScope(String scope) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			connectionCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(new File(context.getFilesDir(), "DriveAppFolder"),
					connectionCallbacks, failedListeners);
		}
	}

	private final File appFolder;
	private final List<ConnectionCallbacks> connectionCallbacks;
	private final List<OnConnectionFailedListener> failedListeners;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean connecting;
	private boolean connected;

	private GoogleApiClient(File appFolder, List<ConnectionCallbacks> connectionCallbacks,
			List<OnConnectionFailedListener> failedListeners) {
		this.appFolder = appFolder;
		this.connectionCallbacks = connectionCallbacks;
		this.failedListeners = failedListeners;
	}

	/**
	 * @return the local folder that stands for the Drive app folder
	 */
	public File getAppFolder() {
		return appFolder;
	}

	public synchronized boolean isConnected() {
		return connected;
	}

	/**
	 * Connects unless connected or connecting; the outcome is called back on the main thread,
	 * unless disconnect() comes first.
	 */
	public synchronized void connect() {
		if (connected || connecting) {
			return;
		}
		connecting = true;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (GoogleApiClient.this) {
					if (!connecting) {
						return;
					}
					connecting = false;
					connected = appFolder.isDirectory() || appFolder.mkdirs();
				}
				if (isConnected()) {
					for (ConnectionCallbacks callbacks : connectionCallbacks) {
						callbacks.onConnected(null);
					}
				} else {
					ConnectionResult result = new ConnectionResult(ConnectionResult.INTERNAL_ERROR,
							"Cannot make the Drive app folder " + appFolder);
					for (OnConnectionFailedListener listener : failedListeners) {
						listener.onConnectionFailed(result);
					}
				}
			}
		});
	}

	public synchronized void disconnect() {
		connecting = false;
		connected = false;
	}

	/**
	 * Disconnects and connects again, so onConnected is called again.
	 */
	public synchronized void reconnect() {
		disconnect();
		connect();
	}

	/**
	 * There is no account to clear: the client stays connected as it is.
	 */
	public void clearDefaultAccountAndReconnect() {
	}
}
