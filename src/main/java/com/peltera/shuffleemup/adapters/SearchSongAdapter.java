/*
 * Binds search results, each a String[] row, into song list rows that show title, artist,
 * formatted length, a rating read from the song database by id, and a popup-menu button. Each
 * getView call first resets the row to its default colours and background. It then highlights the
 * row if its id matches the track MediaPlayerService reports as playing. Rating changes made by
 * touch go, with the database record, to the now-playing fragment's listViewRating.
 */
package com.peltera.shuffleemup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.activities.MainActivity;
import com.peltera.shuffleemup.data.Mp3s;
import com.peltera.shuffleemup.listeners.HapticListner;
import com.peltera.shuffleemup.listeners.MainPopupMenuListener;
import com.peltera.shuffleemup.services.MediaPlayerService;
import com.peltera.shuffleemup.utilities.TimeConverter;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class SearchSongAdapter extends ArrayAdapter<String[]> {
	private final Logger log = Logger.getLogger(SearchSongAdapter.class.getSimpleName());

	private Context context;
	/**
	 * The same list object is handed to the ArrayAdapter superclass, so getCount and getItem read
	 * it too. In each row, index 1 is the title, 2 the artist, 7 the length and 9 the numeric song
	 * id, all as strings.
	 */
	private ArrayList<String[]> songArray;

	public SearchSongAdapter(Context context, ArrayList<String[]> songArray) {
		super(context, R.layout.song_listview_layout, songArray);
		this.context = context;
		this.songArray = songArray;
	}

	/**
	 * Rebinds every widget on each call, because a recycled row still carries the previous song's
	 * text, colours, background and listeners.
	 */
	@Override
	public View getView(final int position, View row, ViewGroup parent) {
		LayoutInflater theInflater = LayoutInflater.from(context);

		if(row == null) {
			row = theInflater.inflate(R.layout.song_listview_layout, parent, false);
		}

		// The holder is created on every call and never stored on the row, so every findViewById
		// below runs again for each bind.
		final ViewHolder viewHolder = new ViewHolder();

		final String song[] = songArray.get(position);
		viewHolder.song_listview_title_textView = (TextView) row.findViewById(R.id.song_listview_title_textView);
		viewHolder.song_listview_artist_textView = (TextView) row.findViewById(R.id.song_listview_artist_textView);
		viewHolder.song_listview_length_textView = (TextView) row.findViewById(R.id.song_listview_length_textView);
		viewHolder.song_listview_ratingBar = (RatingBar) row.findViewById(R.id.song_listview_ratingBar);
		viewHolder.song_listview_mainLayout = (LinearLayout) row.findViewById(R.id.song_listview_mainLayout);
		viewHolder.song_menu_imageButton = (ImageButton) row.findViewById(R.id.song_menu_imageButton);

		viewHolder.song_menu_imageButton.setFocusable(false);
		viewHolder.song_menu_imageButton.setOnTouchListener(new HapticListner());
		// song[9] must parse as a long; a non-numeric id throws NumberFormatException and the row
		// is not drawn.
		viewHolder.song_menu_imageButton.setOnClickListener(new MainPopupMenuListener(Long.parseLong(song[9])));

		viewHolder.song_listview_title_textView.setText(song[1]);
		viewHolder.song_listview_artist_textView.setText(song[2]);
		viewHolder.song_listview_length_textView.setText(TimeConverter.currentDuration(Long.parseLong(song[7])));

		// Default colours are set unconditionally so that a recycled row that was last highlighted
		// as playing returns to the normal look.
		viewHolder.song_listview_title_textView.setTextColor(context.getResources().getColor(R.color.white));
		viewHolder.song_listview_artist_textView.setTextColor(context.getResources().getColor(R.color.holo_blue_light));
		viewHolder.song_listview_length_textView.setTextColor(context.getResources().getColor(R.color.holo_blue_dark));

		// Bottom padding is read before the background changes and then applied to all four sides,
		// since setting a background drawable can replace the view's padding.
		int padding = viewHolder.song_listview_mainLayout.getPaddingBottom();

		viewHolder.song_listview_mainLayout.setBackgroundResource(R.drawable.listview_selector);
		viewHolder.song_listview_mainLayout.setPadding(padding, padding, padding, padding);

		// If current playTrack != null and song[9](id) = playTrack.getId = color layout and text
		if(MediaPlayerService.getPlayTrack() != null && song[9].equals(String.valueOf(MediaPlayerService.getPlayTrack().getId()))) {	
			// The match compares strings, so an id "42" matches a playing track whose getId() is
			// 42, but "042" would not.
			viewHolder.song_listview_mainLayout.setBackgroundResource(R.drawable.list_background_pressed);
			viewHolder.song_listview_mainLayout.setPadding(padding, padding, padding, padding);

			viewHolder.song_listview_title_textView.setTextColor(context.getResources().getColor(R.color.white));
			viewHolder.song_listview_artist_textView.setTextColor(context.getResources().getColor(R.color.white));
			viewHolder.song_listview_length_textView.setTextColor(context.getResources().getColor(R.color.white));
		}

		// Looked up once per bind; the rating listener below reuses this same record instead of
		// querying again on each change.
		final Mp3s mp3s = MediaPlayerService.getMp3DatabaseData().getMp3(Long.parseLong(song[9]));

		viewHolder.song_listview_ratingBar.setRating(mp3s.getRating());
		viewHolder.song_listview_ratingBar.setHapticFeedbackEnabled(true);
		viewHolder.song_listview_ratingBar.setOnTouchListener(new HapticListner());		
		viewHolder.song_listview_ratingBar.setFocusable(false);
		viewHolder.song_listview_ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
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
		private TextView song_listview_title_textView;
		private TextView song_listview_artist_textView;
		private TextView song_listview_length_textView;
		private RatingBar song_listview_ratingBar;
		private LinearLayout song_listview_mainLayout;
		private ImageButton song_menu_imageButton;
	}

}
