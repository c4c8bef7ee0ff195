package com.peltera.shuffleemup.utilities;

import java.util.Locale;

/**
 * Turns track times in milliseconds into text and converts between a play position and the Now
 * Playing seek bar, whose max is 100.
 */
public class TimeConverter {

	/**
	 * For example 215000 gives "3:35" and 3725000 gives "1:02:05".
	 *
	 * @param milliseconds
	 * @return m:ss, or h:mm:ss from an hour up
	 */
	public static String currentDuration(long milliseconds) {
		long totalSeconds = milliseconds / 1000;
		long hours = totalSeconds / 3600;
		long minutes = (totalSeconds % 3600) / 60;
		long seconds = totalSeconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}

	/**
	 * @return the share of the track played, 0 to 100; 0 while the length is not known
	 */
	public double getProgressPercentage(long currentDuration, long totalDuration) {
		if (totalDuration <= 0) {
			return 0;
		}
		return (double) currentDuration * 100 / totalDuration;
	}

	/**
	 * @return the play position in milliseconds that a seek bar progress (0 to 100) stands for
	 */
	public long progressToSeekBar(int progress, long totalDuration) {
		return progress * totalDuration / 100;
	}
}
