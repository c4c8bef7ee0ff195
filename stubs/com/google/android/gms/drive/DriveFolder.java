/*
 * Stand-in for Google Play services' Drive API, which is not served: the local Drive app folder
 * (see Drive), where a file is stored under its title.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A Drive folder.
 */
public class DriveFolder {

	/**
	 * Whether createFile stored the file.
	 */
	public static class DriveFileResult implements Result {
		private final Status status;

		DriveFileResult(Status status) {
			this.status = status;
		}

		@Override
		public Status getStatus() {
			return status;
		}

		@Override
		public String toString() {
			return "DriveFileResult{" + status + "}";
		}
	}

	private final File folder;

	DriveFolder(File folder) {
		this.folder = folder;
	}

	/**
	 * Writes the contents to a file named by the change set's title, replacing a file of that
	 * title.
	 */
	public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet,
			DriveContents contents) {
		Status status;
		try (FileOutputStream out = new FileOutputStream(new File(folder, changeSet.getTitle()))) {
			out.write(contents.getWrittenBytes());
			status = new Status(Status.SUCCESS, null);
		} catch (IOException e) {
			status = new Status(Status.INTERNAL_ERROR, e.getMessage());
		}
		return new PendingResult<>(new DriveFileResult(status));
	}
}
