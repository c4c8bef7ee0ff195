package com.peltera.shuffleemup.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * Builds the MediaPlayer for one local audio file. The uri is Uri.parse(file path) with no scheme,
 * so its string is the path as given (getPath() would cut a '?' or '#' in a file name). The
 * context and user agent are not needed for a local file.
 */
public class ExtractorRendererBuilder implements ShuffleEmUpPlayer.RendererBuilder {

	private final Uri uri;

	public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
		this.uri = uri;
	}

	@Override
	public MediaPlayer buildRenderers() throws Exception {
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			mediaPlayer.setDataSource(uri.toString());
		} catch (Exception e) {
			mediaPlayer.release();
			throw e;
		}
		return mediaPlayer;
	}
}
