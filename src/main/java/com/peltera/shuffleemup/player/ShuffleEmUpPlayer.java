package com.peltera.shuffleemup.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import org.apache.log4j.Logger;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays one track through android.media.MediaPlayer and reports its state with ExoPlayer's numbers:
 * 4 ready (after prepare and after each seek), 5 ended; each change of playWhenReady is reported
 * too. The MediaPlayer is built by the RendererBuilder on prepare(). Listeners are called on the
 * main thread. A seek made before the track is ready is kept and applied once it is; until then
 * getCurrentPosition returns it and getDuration -1.
 */
public class ShuffleEmUpPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private static final Logger log = Logger.getLogger(ShuffleEmUpPlayer.class.getSimpleName());

	private static final int STATE_IDLE = 1;
	private static final int STATE_PREPARING = 2;
	public static final int STATE_READY = 4;
	public static final int STATE_ENDED = 5;

	/**
	 * Builds a MediaPlayer with its data source set, ready for prepareAsync().
	 */
	public interface RendererBuilder {
		MediaPlayer buildRenderers() throws Exception;
	}

	public interface Listener {
		void onStateChanged(boolean playWhenReady, int playbackState);

		void onError(Exception e);

		void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
	}

	private final RendererBuilder rendererBuilder;
	private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private MediaPlayer mediaPlayer;
	private int playbackState = STATE_IDLE;
	private boolean playWhenReady;
	private long seekPosition;

	public ShuffleEmUpPlayer(RendererBuilder rendererBuilder) {
		this.rendererBuilder = rendererBuilder;
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	/**
	 * A track that cannot be opened is reported through onError from the main thread's queue, so
	 * the listener never runs inside prepare().
	 */
	public void prepare() {
		log.info("prepare()");
		playbackState = STATE_PREPARING;
		try {
			mediaPlayer = rendererBuilder.buildRenderers();
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnSeekCompleteListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.prepareAsync();
		} catch (final Exception e) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					reportError(e);
				}
			});
		}
	}

	public void release() {
		log.info("release()");
		mainHandler.removeCallbacksAndMessages(null);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		playbackState = STATE_IDLE;
	}

	public void seekTo(long positionMs) {
		seekPosition = positionMs;
		if (playbackState == STATE_READY || playbackState == STATE_ENDED) {
			mediaPlayer.seekTo((int) positionMs);
		}
	}

	public void setPlayWhenReady(boolean playWhenReady) {
		if (this.playWhenReady != playWhenReady) {
			this.playWhenReady = playWhenReady;
			if (playbackState == STATE_READY) {
				if (playWhenReady) {
					mediaPlayer.start();
				} else {
					mediaPlayer.pause();
				}
			}
			reportState();
		}
	}

	public boolean getPlayWhenReady() {
		return playWhenReady;
	}

	public long getCurrentPosition() {
		return isLoaded() ? mediaPlayer.getCurrentPosition() : seekPosition;
	}

	public long getDuration() {
		return isLoaded() ? mediaPlayer.getDuration() : -1;
	}

	private boolean isLoaded() {
		return playbackState == STATE_READY || playbackState == STATE_ENDED;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (seekPosition > 0) {
			playbackState = STATE_READY;
			mp.seekTo((int) seekPosition);
		} else {
			onSeekComplete(mp);
		}
	}

	/**
	 * A seek after the end (repeat one seeks to 0) makes the track ready again, and it plays on
	 * when playWhenReady is set.
	 */
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		playbackState = STATE_READY;
		if (playWhenReady && !mp.isPlaying()) {
			mp.start();
		}
		reportState();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		playbackState = STATE_ENDED;
		reportState();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		reportError(new Exception("MediaPlayer error " + what + ", " + extra));
		return true;
	}

	private void reportError(Exception e) {
		playbackState = STATE_IDLE;
		for (Listener listener : listeners) {
			listener.onError(e);
		}
	}

	private void reportState() {
		for (Listener listener : listeners) {
			listener.onStateChanged(playWhenReady, playbackState);
		}
	}
}
