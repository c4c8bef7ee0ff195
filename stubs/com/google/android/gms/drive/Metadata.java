/*
 * Stand-in for Google Play services' Drive API, which is not served: what a query tells of a file
 * in the local Drive app folder (see Drive).
 */
package com.google.android.gms.drive;

/**
 * A Drive file's id and title.
 */
public class Metadata {

	private final DriveId driveId;

	Metadata(DriveId driveId) {
		this.driveId = driveId;
	}

	public DriveId getDriveId() {
		return driveId;
	}

	/**
	 * @return the title, which is the local file's name
	 */
	public String getTitle() {
		return driveId.getFile().getName();
	}
}
