/*
 * Adapts Mp3s objects into upcoming-playlist rows for a listviewanimations ArrayAdapter that
 * supports swipe-to-dismiss with undo. Each row shows album art loaded by file path, text laid out
 * for album mode or song mode, album, duration and a rating bar. Rating changes made by touch are
 * forwarded to the now-playing fragment. refresh writes a rating into matching entries of the
 * service's play list and redraws. Item ids come from each item's hashCode and are reported as
 * stable.
 */
package com.peltera.shuffleemup.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.activities.MainActivity;
import com.peltera.shuffleemup.data.Mp3s;
import com.peltera.shuffleemup.listeners.HapticListner;
import com.peltera.shuffleemup.listeners.UpcomingPopupMenuListener;
import com.peltera.shuffleemup.services.MediaPlayerService;
import com.peltera.shuffleemup.utilities.ImageLoader;
import com.peltera.shuffleemup.utilities.TimeConverter;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.UndoAdapter;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class UpcomingPlaylistAdapter extends ArrayAdapter<Mp3s> implements UndoAdapter{
	private final Logger log = Logger.getLogger(UpcomingPlaylistAdapter.class.getSimpleName());

	private static final String LOGTAG = "UpcomingPlaylistAdapter";

	private ArrayList<Mp3s> mp3sLibrary;
	private Context context;
	/**
	 * Built from the application context rather than the context passed in; it is public so code
	 * outside the adapter can reach it.
	 */
	public ImageLoader imageLoader;

	public UpcomingPlaylistAdapter(Context context, ArrayList<Mp3s> mp3sLibrary) {
		super(mp3sLibrary);
		this.context = context;
		this.mp3sLibrary = mp3sLibrary;
		this.imageLoader = new ImageLoader(context.getApplicationContext());
	}

	/**
	 * Supplies the undo_row layout shown in place of a swiped-away row, reusing convertView when
	 * one is offered.
	 */
	@NonNull
	@Override
	public View getUndoView(int position, View convertView, @NonNull ViewGroup parent) {
		View view = convertView;
		if(view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.undo_row, parent, false);
		}
		return view;
	}

	/**
	 * The swipe-dismiss undo support treats the view returned here, looked up inside the undo row,
	 * as the undo button.
	 */
	@NonNull
	@Override
	public View getUndoClickView(@NonNull View view) {
		return view.findViewById(R.id.undo_row_undobutton);
	}

	/**
	 * An item's id is its hashCode widened to long, so the same Mp3s keeps the same id across
	 * dataset changes as long as its hash does not change, as hasStableIds promises.
	 */
	@Override
	public long getItemId(int position) {
		return getItem(position).hashCode();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Updates every entry in MediaPlayerService's play list whose id equals mp3sId, so a song
	 * queued twice with id 42 gets the new rating in both places. notifyDataSetChanged then makes
	 * visible rows rebind and read the rating again.
	 */
	public void refresh(long mp3sId, float rating) {
		log.info("refresh(...)");
		for (int i = 0; i < MediaPlayerService.getPlayList().size(); i++) {
			if(MediaPlayerService.getPlayList().get(i).getId() == mp3sId) {
				MediaPlayerService.getPlayList().get(i).setRatingFromUser(rating);
			}
		}
		
		notifyDataSetChanged();  
	}

	@Override
	public View getView(final int position, View row, ViewGroup parent) {
		LayoutInflater theInflater = LayoutInflater.from(context);

		if(row == null) {
			row = theInflater.inflate(R.layout.playlist_item, parent, false);
		}

		ViewHolder viewHolder = new ViewHolder();

		// Reads the list handed to the superclass directly by position.
		final Mp3s mp3s = mp3sLibrary.get(position);
		viewHolder.playlist_item_albumart_imageView = (ImageView) row.findViewById(R.id.playlist_item_albumart_imageView);
		viewHolder.playlist_item_artist_textView = (TextView) row.findViewById(R.id.playlist_item_artist_textView);
		viewHolder.playlist_item_title_textView = (TextView) row.findViewById(R.id.playlist_item_title_textView);
		viewHolder.playlist_item_album_textView = (TextView) row.findViewById(R.id.playlist_item_album_textView);
		// The duration text goes into the view found under playlist_item_year_textView.
		viewHolder.playlist_item_duration_textView = (TextView) row.findViewById(R.id.playlist_item_year_textView);
		viewHolder.playlist_menu_imageButton = (ImageButton) row.findViewById(R.id.playlist_item_menu_imageButton); 

		viewHolder.playlist_menu_imageButton.setFocusable(false);
		viewHolder.playlist_menu_imageButton.setOnTouchListener(new HapticListner());
		viewHolder.playlist_menu_imageButton.setOnClickListener(new UpcomingPopupMenuListener(mp3s.getId()));
		
		viewHolder.playlist_ratingbar = (RatingBar) row.findViewById(R.id.playlist_ratingBar);
		viewHolder.playlist_ratingbar.setHapticFeedbackEnabled(true);
		viewHolder.playlist_ratingbar.setOnTouchListener(new HapticListner());
		
		// Album art is requested by the song's file path; the ImageLoader fills the ImageView.
		imageLoader.displayImage(mp3s.getFilePath(), viewHolder.playlist_item_albumart_imageView);

		// AlbumMode
		if(MediaPlayerService.isAlbumMode() && MediaPlayerService.getSharedPrefs().getString("currentPlaylist", null) == null) {
			// Album mode applies only when the service is in album mode and no "currentPlaylist"
			// string is stored. The title view then shows the artist, and the artist view shows
			// the track and title, for example track 3 "Intro" as "3. Intro". A track of 0 is
			// treated as having no number.
			if(mp3s.getTrack() != 0) {
				viewHolder.playlist_item_title_textView.setText(mp3s.getArtist());
				viewHolder.playlist_item_artist_textView.setText(mp3s.getTrack() + ". " + mp3s.getTitle());
			}
			else {
				viewHolder.playlist_item_title_textView.setText(mp3s.getArtist());
				viewHolder.playlist_item_artist_textView.setText(mp3s.getTitle());
			}
		}
		// SongMode
		else {
			// Song mode puts artist and title in their own views.
			viewHolder.playlist_item_artist_textView.setText(mp3s.getArtist());
			viewHolder.playlist_item_title_textView.setText(mp3s.getTitle());
		}
		viewHolder.playlist_item_album_textView.setText(mp3s.getAlbum());
		viewHolder.playlist_item_duration_textView.setText(TimeConverter.currentDuration(mp3s.getLength()));
		viewHolder.playlist_ratingbar.setRating(mp3s.getRating());
		viewHolder.playlist_ratingbar.setFocusable(false);
		// The listener holds this row's Mp3s object, and the fromUser check ignores the setRating
		// call just above and any other programmatic change.
		viewHolder.playlist_ratingbar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				if(fromUser) {
					MainActivity.getNowPlayingFragment().listViewRating(rating, fromUser, mp3s, context);
				}
			}		
		});

		return row;
	}

	// ViewHolder pattern
	static class ViewHolder {
		public ImageView playlist_item_albumart_imageView;
		private TextView playlist_item_artist_textView;
		private TextView playlist_item_title_textView;
		private TextView playlist_item_album_textView;
		private TextView playlist_item_duration_textView;
		private RatingBar playlist_ratingbar;
		private ImageButton playlist_menu_imageButton;
	}
}
