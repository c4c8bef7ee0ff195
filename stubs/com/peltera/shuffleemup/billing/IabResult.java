/*
 * Stand-in for Google Play in-app billing, which is not served: the result of a billing call.
 */
package com.peltera.shuffleemup.billing;

/**
 * A billing response code (0 is success) and its message.
 */
public class IabResult {

	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
