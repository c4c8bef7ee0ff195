package com.peltera.shuffleemup.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.peltera.shuffleemup.R;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;

/**
 * Loads the album art of an audio file: the picture embedded in the file, else the default album
 * art. Lists load it on a background thread and set it only while the row still shows that file.
 */
public class ImageLoader {

	private static final Logger log = Logger.getLogger(ImageLoader.class.getSimpleName());
	// One pool for every loader, as its workers never stop.
	private static final ThreadPool threadPool = new ThreadPool(3);
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	// The file each view should show now; a recycled row gets its new file here.
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	public ImageLoader(Context context) {
		this.context = context;
	}

	/**
	 * Shows the default art at once, then the file's art once it is read off the UI thread, unless
	 * the view has been given another file meanwhile.
	 *
	 * @param audioPath
	 * @param imageView
	 */
	public void displayImage(final String audioPath, final ImageView imageView) {
		imageViews.put(imageView, audioPath);
		imageView.setImageResource(R.drawable.album_art_default);
		threadPool.enqueue(new Runnable() {
			@Override
			public void run() {
				if (!Objects.equals(audioPath, imageViews.get(imageView))) {
					return;
				}
				final Bitmap bitmap = getBitmap(audioPath);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (Objects.equals(audioPath, imageViews.get(imageView))) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/**
	 * @param audioPath
	 * @return the picture embedded in the file, else the default album art
	 */
	public Bitmap getBitmap(String audioPath) {
		Bitmap bitmap = null;
		if (audioPath != null && new File(audioPath).exists()) {
			MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
			try {
				mediaMetadataRetriever.setDataSource(audioPath);
				byte[] albumArtByte = mediaMetadataRetriever.getEmbeddedPicture();
				if (albumArtByte != null) {
					bitmap = BitmapFactory.decodeByteArray(albumArtByte, 0, albumArtByte.length);
				}
			} catch (Exception e) {
				log.error("Error", e);
			} finally {
				try {
					mediaMetadataRetriever.release();
				} catch (Exception e) {
					log.error("Error", e);
				}
			}
		}
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.album_art_default);
		}
		return bitmap;
	}

	/**
	 * @return the art of getBitmap scaled to width x height
	 */
	public Bitmap getResizedBitmap(String audioPath, int width, int height) {
		return Bitmap.createScaledBitmap(getBitmap(audioPath), width, height, true);
	}
}
