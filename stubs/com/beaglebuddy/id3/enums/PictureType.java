/*
 * Stand-in for the ID3 tag library (com.beaglebuddy), which is not served: the picture type this
 * project asks for, with its ID3v2 APIC number.
 */
package com.beaglebuddy.id3.enums;

/**
 * The type of an embedded picture.
 */
public enum PictureType {
	FRONT_COVER(3);

	private final int id;

	PictureType(int id) {
		this.id = id;
	}

	/**
	 * @return the picture type number the APIC frame stores
	 */
	public int getId() {
		return id;
	}
}
