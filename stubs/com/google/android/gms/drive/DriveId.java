/*
 * Stand-in for Google Play services' Drive API, which is not served: the id of a file in the local
 * Drive app folder (see Drive), which is its path.
 */
package com.google.android.gms.drive;

import java.io.File;

/**
 * Names one Drive file.
 */
public class DriveId {

	private final File file;

	DriveId(File file) {
		this.file = file;
	}

	File getFile() {
		return file;
	}
}
