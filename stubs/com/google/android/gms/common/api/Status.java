/*
 * Stand-in for Google Play services, which are not served: whether a Drive call succeeded.
 */
package com.google.android.gms.common.api;

/**
 * A status code (0 is success) and its message.
 */
public final class Status {

	public static final int SUCCESS = 0;
	public static final int INTERNAL_ERROR = 8;

	private final int statusCode;
	private final String statusMessage;

	public Status(int statusCode, String statusMessage) {
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
	}

	public boolean isSuccess() {
		return statusCode == SUCCESS;
	}

	@Override
	public String toString() {
		return "Status{statusCode=" + statusCode + ", statusMessage=" + statusMessage + "}";
	}
}
