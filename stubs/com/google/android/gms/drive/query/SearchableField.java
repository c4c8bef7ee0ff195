/*
 * Stand-in for Google Play services' Drive API, which is not served: the fields a query can test.
 */
package com.google.android.gms.drive.query;

/**
 * A searchable metadata field. The title is the only one.
 */
public final class SearchableField {

	public static final SearchableField TITLE = new SearchableField();

	private SearchableField() {
	}
}
