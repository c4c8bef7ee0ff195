/*
 * Stand-in for Google Play services' Drive API, which is not served: the files a query found.
 */
package com.google.android.gms.drive;

import java.util.List;

/**
 * A list of Metadata.
 */
public class MetadataBuffer {

	private final List<Metadata> metadata;

	MetadataBuffer(List<Metadata> metadata) {
		this.metadata = metadata;
	}

	public int getCount() {
		return metadata.size();
	}

	public Metadata get(int index) {
		return metadata.get(index);
	}
}
