/*
 * Stand-in for Google Play services' Drive API, which is not served: a query on the local Drive
 * app folder (see com.google.android.gms.drive.Drive).
 */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Files matching all of the query's filters.
 */
public class Query {

	/**
	 * Builds a Query.
	 */
	public static class Builder {
		private final List<Filter> filters = new ArrayList<>();

		public Builder addFilter(Filter filter) {
			filters.add(filter);
			return this;
		}

		public Query build() {
			return new Query(filters);
		}
	}

	private final List<Filter> filters;

	private Query(List<Filter> filters) {
		this.filters = filters;
	}

	/**
	 * @return whether the file matches every filter
	 */
	public boolean matches(Metadata metadata) {
		for (Filter filter : filters) {
			if (!filter.matches(metadata)) {
				return false;
			}
		}
		return true;
	}
}
