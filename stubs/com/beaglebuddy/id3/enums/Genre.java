/*
 * Stand-in for the ID3 tag library (com.beaglebuddy), which is not served: the ID3v1 genre names
 * by number, taken from jaudiotagger's GenreTypes.
 */
package com.beaglebuddy.id3.enums;

import org.jaudiotagger.tag.reference.GenreTypes;

/**
 * An ID3v1 genre.
 */
public final class Genre {

	private final String name;

	private Genre(String name) {
		this.name = name;
	}

	/**
	 * @param id the genre number, read unsigned (0-255); a number that names no genre (255 is
	 *           ID3v1's "none") gives the genre "Unknown"
	 */
	public static Genre valueOf(byte id) {
		String name = GenreTypes.getInstanceOf().getValueForId(id & 0xFF);
		return new Genre(name != null ? name : "Unknown");
	}

	public String getName() {
		return name;
	}
}
