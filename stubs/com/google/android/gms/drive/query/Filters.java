/*
 * Stand-in for Google Play services' Drive API, which is not served: makes query conditions.
 */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

/**
 * Query conditions.
 */
public final class Filters {

	private Filters() {
	}

	/**
	 * @return a condition that the field (the title) equals the value
	 */
	public static Filter eq(SearchableField field, final String value) {
		return new Filter() {
			@Override
			public boolean matches(Metadata metadata) {
				return metadata.getTitle().equals(value);
			}
		};
	}
}
