/*
 * Stand-in for Google Play services' Drive API, which is not served. The Drive app folder is a
 * local folder (see GoogleApiClient: <the context's files dir>/DriveAppFolder); a Drive file there
 * is a plain file named by its title, so creating a file with a title already there replaces it.
 */
package com.google.android.gms.drive;

/**
 * Entry point of the Drive API.
 */
public final class Drive {

	/** The Drive API, for GoogleApiClient.Builder.addApi. */
	public static final String API = "drive";

	/** The app folder scope, for GoogleApiClient.Builder.addScope. */
	public static final String SCOPE_APPFOLDER = "drive.appfolder";

	public static final DriveApi DriveApi = new DriveApi();

	private Drive() {
	}
}
