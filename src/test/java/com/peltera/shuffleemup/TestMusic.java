package com.peltera.shuffleemup;


import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Test data: silent, tagged mp3 files, and the host's part of playing them (ShadowMediaPlayer is
 * told each file's length, as a device would read it from the file).
 */
public final class TestMusic {

	/** One MPEG-1 Layer III frame header: 128 kbit/s, 44.1 kHz, stereo; 417 bytes a frame. */
	private static final byte[] FRAME_HEADER = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0x00};
	private static final int FRAME_BYTES = 417;
	private static final double FRAMES_A_SECOND = 44100 / 1152.0;

	private TestMusic() {
	}

	/**
	 * Writes a silent mp3 of the given length in seconds, tags it with artist, album, title,
	 * genre, track and year (a null leaves that field out) and tells the media player its length.
	 */
	public static File mp3(File file, String artist, String album, String title, String genre,
			int track, String year, int seconds) throws Exception {
		file.getParentFile().mkdirs();
		byte[] frame = new byte[FRAME_BYTES];
		System.arraycopy(FRAME_HEADER, 0, frame, 0, FRAME_HEADER.length);
		try (FileOutputStream out = new FileOutputStream(file)) {
			for (int i = 0; i < seconds * FRAMES_A_SECOND; i++) {
				out.write(frame);
			}
		}
		AudioFile audioFile = AudioFileIO.read(file);
		Tag tag = audioFile.getTagOrCreateAndSetDefault();
		set(tag, FieldKey.ARTIST, artist);
		set(tag, FieldKey.ALBUM, album);
		set(tag, FieldKey.TITLE, title);
		set(tag, FieldKey.GENRE, genre);
		set(tag, FieldKey.TRACK, track > 0 ? String.valueOf(track) : null);
		set(tag, FieldKey.YEAR, year);
		audioFile.commit();
		tellLength(file.getAbsolutePath(), seconds * 1000);
		return file;
	}

	/** The host's part: tells ShadowMediaPlayer how long the file at this path plays. */
	public static void tellLength(String path, int milliseconds) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
				new ShadowMediaPlayer.MediaInfo(milliseconds, 0));
	}

	private static void set(Tag tag, FieldKey key, String value) throws Exception {
		if (value != null) {
			tag.setField(key, value);
		}
	}
}
