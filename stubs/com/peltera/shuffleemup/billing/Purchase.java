/*
 * Stand-in for Google Play in-app billing, which is not served: a purchase. None is ever made, so
 * none is ever created.
 */
package com.peltera.shuffleemup.billing;

/**
 * A purchase of one item.
 */
public class Purchase {
}
