/*
 * Binds library song rows, each a String[], into the same row layout used for search results, but
 * with different indexes: 0 title, 1 artist, 2 length, 3 rating, 4 id. Rows are highlighted when
 * their id matches the track MediaPlayerService reports as playing. Rating changes made by touch
 * are passed to the now-playing fragment. The adapter also acts as a SectionIndexer over a fixed
 * 36-character alphabet, so fast scroll can jump to the first row whose title starts with a chosen
 * character.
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
import android.widget.SectionIndexer;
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

public class SongAdapter extends ArrayAdapter<String[]> implements SectionIndexer {
	private final Logger log = Logger.getLogger(SongAdapter.class.getSimpleName());

	private Context context;
	/**
	 * The same list object is passed to the superclass, so getItem in getPositionForSection reads
	 * these rows.
	 */
	private ArrayList<String[]> songArray;

	public SongAdapter(Context context, ArrayList<String[]> songArray) {
		super(context, R.layout.song_listview_layout, songArray);
		this.context = context;
		this.songArray = songArray;
	}

	/**
	 * Rebinds every widget on each call, because a recycled row keeps the previous song's text,
	 * colours, background and listeners.
	 */
	@Override
	public View getView(final int position, View row, ViewGroup parent) {
		LayoutInflater theInflater = LayoutInflater.from(context);

		if(row == null) {
			row = theInflater.inflate(R.layout.song_listview_layout, parent, false);
		}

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
		// song[4] must parse as a long or NumberFormatException is thrown while the row is built.
		viewHolder.song_menu_imageButton.setOnClickListener(new MainPopupMenuListener(Long.parseLong(song[4])));

		viewHolder.song_listview_title_textView.setText(song[0]);
		viewHolder.song_listview_artist_textView.setText(song[1]);
		viewHolder.song_listview_length_textView.setText(TimeConverter.currentDuration(Long.parseLong(song[2])));

		// Default colours and background are set before the playing check so that a recycled row
		// that was highlighted goes back to normal.
		viewHolder.song_listview_title_textView.setTextColor(context.getResources().getColor(R.color.white));
		viewHolder.song_listview_artist_textView.setTextColor(context.getResources().getColor(R.color.holo_blue_light));
		viewHolder.song_listview_length_textView.setTextColor(context.getResources().getColor(R.color.holo_blue_dark));

		// Captured before the background swap and reapplied to all four sides, because a new
		// background drawable can replace the padding.
		int padding = viewHolder.song_listview_mainLayout.getPaddingBottom();

		viewHolder.song_listview_mainLayout.setBackgroundResource(R.drawable.listview_selector);
		viewHolder.song_listview_mainLayout.setPadding(padding, padding, padding, padding);

		// If current playTrack != null and song[4](id) = playTrack.getId = color layout and text
		if(MediaPlayerService.getPlayTrack() != null && song[4].equals(String.valueOf(MediaPlayerService.getPlayTrack().getId()))) {	
			viewHolder.song_listview_mainLayout.setBackgroundResource(R.drawable.list_background_pressed);
			viewHolder.song_listview_mainLayout.setPadding(padding, padding, padding, padding);

			viewHolder.song_listview_title_textView.setTextColor(context.getResources().getColor(R.color.white));
			viewHolder.song_listview_artist_textView.setTextColor(context.getResources().getColor(R.color.white));
			viewHolder.song_listview_length_textView.setTextColor(context.getResources().getColor(R.color.white));
		}

		// The stars come from the row's own string, not the database; for example "3.5" sets a
		// rating of 3.5, and a non-numeric value throws NumberFormatException.
		viewHolder.song_listview_ratingBar.setRating(Float.valueOf(song[3]));
		viewHolder.song_listview_ratingBar.setHapticFeedbackEnabled(true);
		viewHolder.song_listview_ratingBar.setOnTouchListener(new HapticListner());		
		viewHolder.song_listview_ratingBar.setFocusable(false);
		viewHolder.song_listview_ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// The record is fetched on every rating change, including programmatic ones,
				// before the fromUser check discards those.
				Mp3s mp3s = MediaPlayerService.getMp3DatabaseData().getMp3(Long.parseLong(song[4]));
				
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

	/**
	 * Scans rows in adapter order and returns the first one whose upper-cased title starts with
	 * the section's character. For example, section 10 is 'A' ('#' is 0 and '1' to '9' are 1 to
	 * 9), so a title "abba" at position 3, with no earlier match, returns 3.
	 */
	@Override
	public int getPositionForSection(int section) {
		log.info("Get position for section");
		for(int i = 0; i < getCount(); i++) {
			// Empty titles are skipped so that charAt(0) cannot throw on them.
			if(getItem(i)[0].length() > 0) {
				String item = getItem(i)[0].toUpperCase();

				if(item.charAt(0) == SongAdapter.sections.charAt(section)) {
					return i;
				}
			}
		}
		// When no title matches, fast scroll goes to the top of the list.
		return 0;
	}

	/**
	 * Every position reports section 0, the '#' entry.
	 */
	@Override
	public int getSectionForPosition(int position) {
		log.info("Get section");

		return 0;
	}

	/**
	 * Thirty-six characters; a section number is an index into this string.
	 */
	private static String sections = "#123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/**
	 * Builds a new array of one-character strings on each call, one entry per character of
	 * sections, in the same order.
	 */
	@Override
	public Object[] getSections() {
		log.info("Get sections");
		String[] sectionsArr = new String[sections.length()];
		for (int i=0; i < sections.length(); i++) {
			sectionsArr[i] = "" + sections.charAt(i);
		}
		return sectionsArr;
	}
}
