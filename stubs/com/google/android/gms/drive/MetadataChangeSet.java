/*
 * Stand-in for Google Play services' Drive API, which is not served: the metadata of a file to
 * create. Only the title is kept: it is the local file's name; a local file has no MIME type.
 */
package com.google.android.gms.drive;

/**
 * A new file's title.
 */
public class MetadataChangeSet {

	/**
	 * Builds a MetadataChangeSet.
	 */
	public static class Builder {
		private String title;

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMimeType(String mimeType) {
			return this;
		}

		public MetadataChangeSet build() {
			return new MetadataChangeSet(title);
		}
	}

	private final String title;

	private MetadataChangeSet(String title) {
		this.title = title;
	}

	String getTitle() {
		return title;
	}
}
