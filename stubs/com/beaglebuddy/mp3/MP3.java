/*
 * Stand-in for the ID3 tag library (com.beaglebuddy), which is not served: only the members this
 * project calls, doing the work through jaudiotagger. The rating is the ID3v2 POPM (popularimeter)
 * frame's 0-255 value; the front cover is the ID3v2 APIC picture of that type.
 */
package com.beaglebuddy.mp3;

import com.beaglebuddy.id3.enums.PictureType;

import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.id3.ID3v23Tag;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.io.IOException;

/**
 * The tags of one .mp3 file. Changes are written to the file by save().
 */
public class MP3 {

	private final MP3File mp3File;

	public MP3(String path) throws IOException {
		this(new File(path));
	}

	/**
	 * Reads the file's tags (read-only when the file is not writable).
	 *
	 * @throws IOException if the file cannot be read or is not an mp3
	 */
	public MP3(File file) throws IOException {
		try {
			mp3File = new MP3File(file, MP3File.LOAD_ALL, !file.canWrite());
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Cannot read " + file + ": " + e.getMessage(), e);
		}
	}

	/**
	 * @return the POPM rating, 0 (unknown) to 255; 0 when the file has no ID3v2 tag or no POPM frame
	 */
	public int getRating() {
		AbstractID3v2Tag tag = mp3File.getID3v2Tag();
		if (tag == null) {
			return 0;
		}
		String rating = tag.getFirst(FieldKey.RATING);
		return rating.isEmpty() ? 0 : Integer.parseInt(rating);
	}

	/**
	 * Sets the POPM rating (0-255), adding an ID3v2.3 tag when the file has none. Kept in memory
	 * until save().
	 */
	public void setRating(int rating) {
		if (mp3File.getID3v2Tag() == null) {
			mp3File.setID3v2Tag(new ID3v23Tag());
		}
		try {
			mp3File.getID3v2Tag().setField(FieldKey.RATING, Integer.toString(rating));
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid rating " + rating, e);
		}
	}

	/**
	 * Writes the tags to the file.
	 */
	public void save() throws IOException {
		try {
			mp3File.save();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Cannot save " + mp3File.getFile() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * @return the embedded picture of the given type, or null when the file has none
	 */
	public Artwork getPicture(PictureType pictureType) {
		AbstractID3v2Tag tag = mp3File.getID3v2Tag();
		if (tag != null) {
			for (Artwork artwork : tag.getArtworkList()) {
				if (artwork.getPictureType() == pictureType.getId()) {
					return artwork;
				}
			}
		}
		return null;
	}
}
