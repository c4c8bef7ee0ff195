/*
 * Stand-in for Google Play services' Drive API, which is not served: one condition of a query.
 */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

/**
 * A condition on a Drive file's metadata.
 */
public interface Filter {
	boolean matches(Metadata metadata);
}
