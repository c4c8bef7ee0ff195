/*
 * Stand-in for Google Play services' Drive API, which is not served: a file in the local Drive app
 * folder (see Drive), opened for reading.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.nio.file.Files;

/**
 * A Drive file.
 */
public class DriveFile {

	public static final int MODE_READ_ONLY = 268435456;

	/**
	 * Told how many of the file's bytes are read.
	 */
	public interface DownloadProgressListener {
		void onProgress(long bytesDownloaded, long bytesExpected);
	}

	private final DriveId driveId;

	DriveFile(DriveId driveId) {
		this.driveId = driveId;
	}

	/**
	 * Reads the file's contents (MODE_READ_ONLY is the only mode). The listener, when given, is
	 * told once the bytes are read.
	 */
	public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode,
			DownloadProgressListener listener) {
		try {
			byte[] bytes = Files.readAllBytes(driveId.getFile().toPath());
			if (listener != null) {
				listener.onProgress(bytes.length, bytes.length);
			}
			return new PendingResult<>(new DriveApi.DriveContentsResult(new Status(Status.SUCCESS, null), new DriveContents(bytes)));
		} catch (IOException e) {
			return new PendingResult<>(new DriveApi.DriveContentsResult(new Status(Status.INTERNAL_ERROR, e.getMessage()), null));
		}
	}
}
