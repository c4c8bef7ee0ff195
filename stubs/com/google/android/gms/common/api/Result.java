/*
 * Stand-in for Google Play services, which are not served: the result of a Drive call.
 */
package com.google.android.gms.common.api;

/**
 * A result that carries its status.
 */
public interface Result {
	Status getStatus();
}
