/*
 * Stand-in for Google Play services' Drive API, which is not served: the calls on the local Drive
 * app folder (see Drive). Each call does its work when called; its result comes through a
 * PendingResult.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Drive calls: the app folder, new contents, queries and files by id.
 */
public class DriveApi {

	/**
	 * A DriveContents, or the status telling why there is none.
	 */
	public static class DriveContentsResult implements Result {
		private final Status status;
		private final DriveContents driveContents;

		DriveContentsResult(Status status, DriveContents driveContents) {
			this.status = status;
			this.driveContents = driveContents;
		}

		@Override
		public Status getStatus() {
			return status;
		}

		public DriveContents getDriveContents() {
			return driveContents;
		}
	}

	/**
	 * The metadata of the files a query found.
	 */
	public static class MetadataBufferResult implements Result {
		private final Status status;
		private final MetadataBuffer metadataBuffer;

		MetadataBufferResult(Status status, MetadataBuffer metadataBuffer) {
			this.status = status;
			this.metadataBuffer = metadataBuffer;
		}

		@Override
		public Status getStatus() {
			return status;
		}

		public MetadataBuffer getMetadataBuffer() {
			return metadataBuffer;
		}
	}

	DriveApi() {
	}

	public DriveFolder getAppFolder(GoogleApiClient client) {
		return new DriveFolder(client.getAppFolder());
	}

	/**
	 * @return empty contents to write, for DriveFolder.createFile
	 */
	public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
		return new PendingResult<>(new DriveContentsResult(new Status(Status.SUCCESS, null), new DriveContents(null)));
	}

	/**
	 * @return the metadata of the app folder's files that match the query
	 */
	public PendingResult<MetadataBufferResult> query(GoogleApiClient client, Query query) {
		List<Metadata> found = new ArrayList<>();
		File[] files = client.getAppFolder().listFiles();
		if (files != null) {
			for (File file : files) {
				Metadata metadata = new Metadata(new DriveId(file));
				if (file.isFile() && query.matches(metadata)) {
					found.add(metadata);
				}
			}
		}
		return new PendingResult<>(new MetadataBufferResult(new Status(Status.SUCCESS, null), new MetadataBuffer(found)));
	}

	public DriveFile getFile(GoogleApiClient client, DriveId driveId) {
		return new DriveFile(driveId);
	}
}
