/*
 * Stand-in for Google Play services' Drive API, which is not served: the contents of a Drive file,
 * held in memory: new contents collect what is written, opened contents hold the file's bytes.
 */
package com.google.android.gms.drive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The bytes of a Drive file.
 */
public class DriveContents {

	private final ByteArrayOutputStream written = new ByteArrayOutputStream();
	private final byte[] read;

	/**
	 * @param read the opened file's bytes, or null for new contents
	 */
	DriveContents(byte[] read) {
		this.read = read;
	}

	/**
	 * @return the stream new contents are written to
	 */
	public OutputStream getOutputStream() {
		return written;
	}

	/**
	 * @return the opened file's bytes
	 */
	public InputStream getInputStream() {
		return new ByteArrayInputStream(read);
	}

	byte[] getWrittenBytes() {
		return written.toByteArray();
	}
}
