/*
 * Plain JVM checks on Mp3s, with no Android runner needed. They cover the replacement values for
 * blank tags, genre codes and names, the tag rating values that map to stars, and the comma-joined
 * list of play lengths whose average is computed.
 */
package com.peltera.shuffleemup.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The rules of a song as the scanner reads its tags (missing tags, genre codes, the tag's rating
 * values) and of its average play length, which the rotation's rating is built from.
 */
public class Mp3sTest {

	@Test
	public void missingTagsGetTheirStandIns() {
		Mp3s mp3 = new Mp3s();
		mp3.setArtist(null);
		mp3.setAlbum("  ");
		// A blank title falls back to the file name without its folders or the .mp3 ending, giving
		// "Blue Song".
		mp3.setTitle(" ", "/music/Ann/Blue Song.mp3");
		mp3.setGenre(null);
		// A missing artist becomes the empty string, unlike album and genre, which become
		// "Unknown".
		assertEquals("", mp3.getArtist());
		assertEquals("Unknown", mp3.getAlbum());
		assertEquals("Blue Song", mp3.getTitle());
		assertEquals("Unknown", mp3.getGenre());
		mp3.setAlbum(null);
		assertEquals("Unknown", mp3.getAlbum());
		mp3.setTitle("Blue", "/music/Ann/Blue Song.mp3");
		assertEquals("Blue", mp3.getTitle());
	}

	@Test
	public void genreCodesBecomeNamesAndRhythmAndBluesIsOneGenre() {
		Mp3s mp3 = new Mp3s();
		mp3.setGenre("(17)");
		assertEquals("Rock", mp3.getGenre());
		mp3.setGenre("8");
		assertEquals("Jazz", mp3.getGenre());
		mp3.setGenre("(14)");
		assertEquals("R&B", mp3.getGenre());
		mp3.setGenre("RnB");
		assertEquals("R&B", mp3.getGenre());
		mp3.setGenre("Trip-Hop");
		assertEquals("Trip-Hop", mp3.getGenre());
		mp3.setGenre("80s Pop");
		assertEquals("80s Pop", mp3.getGenre());
	}

	@Test
	public void tagRatingValuesBecomeStarsAndOtherValuesChangeNothing() {
		Mp3s mp3 = new Mp3s();
		// Each pair is a tag value followed by the star count expected for it.
		float[][] stars = {{1, 1}, {64, 2}, {128, 3}, {196, 4}, {255, 5}};
		for (float[] pair : stars) {
			mp3.setRating(pair[0]);
			assertEquals(pair[1], mp3.getRating(), 0);
		}
		// 100 is not one of the listed values, so the 5 stars left from 255 stay.
		mp3.setRating(100);
		assertEquals(5, mp3.getRating(), 0);
	}

	@Test
	public void averagePlayLengthLeavesOutTheFirstEntryAndZeros() {
		Mp3s mp3 = new Mp3s();
		mp3.setAvLengthPlayedString("");
		mp3.addAvLengthPlayedString("1");
		mp3.setAvLengthPlayed();
		assertEquals(1, mp3.getAvLengthPlayed(), 0);
		mp3.addAvLengthPlayedString(null);
		mp3.addAvLengthPlayedString("0");
		mp3.addAvLengthPlayedString("0.25");
		mp3.setAvLengthPlayed();
		assertEquals(",1,0,0.25", mp3.getAvLengthPlayedString());
		// The string holds "", "1", "0" and "0.25", and the null add changes nothing. Leaving out
		// the first entry and the zero gives (1 + 0.25) / 2 = 0.625.
		assertEquals(0.625, mp3.getAvLengthPlayed(), 1e-9);
		mp3.setAvLengthPlayedString(null);
		mp3.setAvLengthPlayed();
		assertEquals(0, mp3.getAvLengthPlayed(), 0);
	}
}
