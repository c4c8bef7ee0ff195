/*
 * Binds queue records, each a String[], into rows of the playlist song layout, and restyles each
 * row on every bind so a recycled row drops its earlier look. The index order differs from the
 * playlist song adapter: title at 0, artist at 1, duration at 2, rating at 3, song id at 4, track
 * number at 5 and art at 6. Playback state comes from MediaPlayerService: album mode plus the
 * "currentPlaylist" preference choose the title format, and the playing track's id picks the row
 * to highlight. The song id feeds both the popup menu listener and the rating listener, which
 * passes user ratings to the now-playing fragment.
 */
package com.peltera.shuffleemup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.activities.MainActivity;
import com.peltera.shuffleemup.data.Mp3s;
import com.peltera.shuffleemup.listeners.HapticListner;
import com.peltera.shuffleemup.listeners.MainPopupMenuListener;
import com.peltera.shuffleemup.services.MediaPlayerService;
import com.peltera.shuffleemup.utilities.ImageLoader;
import com.peltera.shuffleemup.utilities.TimeConverter;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Custom ArrayAdapter class to populate Queue ListView
 */
public class QueueAdapter extends ArrayAdapter<String[]> {
    private Context context;
    private ArrayList<String[]> songArray;
    /**
     * Created once in the constructor from the application context, and shared by the art loads of
     * every row.
     */
    public ImageLoader imageLoader;
    private final Logger log = Logger.getLogger(QueueAdapter.class.getSimpleName());

    /**
     * Constructor
     *
     * @param context   current activity context
     * @param songArray listView array
     */
    public QueueAdapter(Context context, ArrayList<String[]> songArray) {
        // Reuses the playlist song row layout, so getView looks up the playlists_songs view ids.
        super(context, R.layout.playlists_songs_layout, songArray);

        this.context = context;
        // getView reads records straight from this list; the base ArrayAdapter keeps this same
        // list reference, so adds and removes made through the adapter show up here too.
        this.songArray = songArray;

        // Instantiate new ImageLoader
        imageLoader = new ImageLoader(context.getApplicationContext());
    }

    /**
     * Inflates a row of the ListView
     *
     * @param position    list position
     * @param convertView listView view
     * @param parent      parent
     * @return row view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Create new LayoutInflater
        LayoutInflater theInflater = LayoutInflater.from(context);

        // Set convertView object to the passed object
        View row = convertView;

        // If the row is empty, inflate the layout
        if (row == null) {
            // Inflate & assign the layout to the row object
            row = theInflater
                    .inflate(R.layout.playlists_songs_layout, parent, false);
        }

        // Create new ViewHolder object
        ViewHolder viewHolder = new ViewHolder();

        // Get the song list
        String[] song = songArray.get(position);

        // Assign each text view variable to the proper listView textView ID's;
        viewHolder.song_listview_title_textView = (TextView) row
                .findViewById(R.id.playlists_songs_title_textView);
        viewHolder.song_listview_artist_textView = (TextView) row
                .findViewById(R.id.playlists_songs_artist_textView);
        viewHolder.song_listview_length_textView = (TextView) row
                .findViewById(R.id.playlists_songs_length_textView);
        viewHolder.song_listview_ratingBar = (RatingBar) row
                .findViewById(R.id.playlists_songs_ratingBar);
        viewHolder.song_listview_ratingBar.setHapticFeedbackEnabled(true);
        viewHolder.song_listview_ratingBar.setOnTouchListener(new HapticListner());
        viewHolder.song_listview_albumArt_imageView = (ImageView) row
                .findViewById(R.id.playlists_songs_imageView);
        viewHolder.song_listview_menu_imageButton = (ImageButton) row
                .findViewById(R.id.playlists_songs_menu_imageButton);
        // Not focusable, so the list row can still take item clicks while the button sits inside
        // it.
        viewHolder.song_listview_menu_imageButton.setFocusable(false);
        viewHolder.song_listview_menu_imageButton.setOnTouchListener(
                new HapticListner());
        // The song id comes from index 4 here, not index 0 as in the playlist song rows; a value
        // that is not numeric throws NumberFormatException during bind.
        viewHolder.song_listview_menu_imageButton
                .setOnClickListener(new MainPopupMenuListener(Long
                        .parseLong(song[4])));
        viewHolder.song_listview_mainLayout = (LinearLayout) row
                .findViewById(R.id.playlists_songs_mainLayout);

        // Art comes from index 6.
        imageLoader.displayImage(song[6], viewHolder.song_listview_albumArt_imageView);

        // In album mode without a current playlist, prefix the title with its track number

        if (MediaPlayerService.isAlbumMode() && MediaPlayerService.getSharedPrefs().
                getString("currentPlaylist", null) == null) {
            // Index 5 must parse as an int. For example, song[5]="3" with song[0]="Intro" shows
            // "3. Intro", while "0" shows just "Intro".
            if (Integer.parseInt(song[5]) != 0){
                viewHolder.song_listview_title_textView.setText(song[5] + ". " + song[0]);
            } else {
                viewHolder.song_listview_title_textView.setText(song[0]);
            }
        } else {
            // Outside album mode, or when a current playlist is stored, the plain title is shown.
            viewHolder.song_listview_title_textView.setText(song[0]);
        }

        viewHolder.song_listview_artist_textView.setText(song[1]);
        viewHolder.song_listview_length_textView.setText(TimeConverter
                .currentDuration(Long.parseLong(song[2])));
        // Default colours are set on every bind because a recycled row may still carry the
        // all-white colours of a highlighted row.
        viewHolder.song_listview_title_textView.setTextColor(context
                .getResources().getColor(R.color.white));
        viewHolder.song_listview_artist_textView.setTextColor(context
                .getResources().getColor(R.color.holo_blue_light));
        viewHolder.song_listview_length_textView.setTextColor(context
                .getResources().getColor(R.color.holo_blue_dark));

        // Set default padding on listView items
        int padding = viewHolder.song_listview_mainLayout.getPaddingBottom();
        // Resets the background so a row reused after being highlighted goes back to the selector.
        viewHolder.song_listview_mainLayout
                .setBackgroundResource(R.drawable.listview_selector);
        // Setting a background resource can replace the view's padding with the drawable's own.
        // The bottom padding read before the change is applied to all four sides, which makes the
        // padding even on every side whatever the layout set.
        viewHolder.song_listview_mainLayout.setPadding(padding, padding,
                padding, padding);

        // Checks to see whats song is playing and highlights it on ListView
        if (MediaPlayerService.getPlayTrack() != null
                && song[4].equals(String.valueOf(MediaPlayerService
                .getPlayTrack().getId()))) {
            // Highlights only when song[4] matches the decimal text of the playing track's id as a
            // string: "42" matches id 42, but "042" does not.
            viewHolder.song_listview_mainLayout
                    .setBackgroundResource(R.drawable.list_background_pressed);
            // Reapplied because this second background change can reset the padding again.
            viewHolder.song_listview_mainLayout.setPadding(padding, padding,
                    padding, padding);
            // All three texts turn white on the highlighted background.
            viewHolder.song_listview_title_textView.setTextColor(context
                    .getResources().getColor(R.color.white));
            viewHolder.song_listview_artist_textView.setTextColor(context
                    .getResources().getColor(R.color.white));
            viewHolder.song_listview_length_textView.setTextColor(context
                    .getResources().getColor(R.color.white));
        }
        // Rating comes from index 3. On a recycled row the old listener is still attached here, so
        // this call can fire it with fromUser false; the check below filters that out.
        viewHolder.song_listview_ratingBar.setRating(Float.valueOf(song[3]));
        viewHolder.song_listview_ratingBar.setFocusable(false);
        viewHolder.song_listview_ratingBar
                .setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float rating,
                                                boolean fromUser) {
                        // The record is fetched by the id at index 4 on every change, before
                        // fromUser is checked.
                        Mp3s mp3s = MediaPlayerService.getMp3DatabaseData().getMp3(Long.parseLong(song[4]));
                        if (fromUser) {
                            // Only user changes reach the now-playing fragment, together with the
                            // rating, the database record and the context.
                            MainActivity
                                    .getNowPlayingFragment()
                                    .listViewRating(rating, fromUser, mp3s,
                                            context);
                        }
                    }
                });
        // Return the completed row view for the listView
        return row;
    }

    /**
     * ViewHolder class. Holds the row views
     */
    static class ViewHolder {
        /**
         * The holder is rebuilt on every getView call and is not stored on the row, so each bind
         * repeats every findViewById lookup.
         */
        private TextView song_listview_title_textView;
        private TextView song_listview_artist_textView;
        private TextView song_listview_length_textView;
        private RatingBar song_listview_ratingBar;
        private ImageView song_listview_albumArt_imageView;
        private ImageButton song_listview_menu_imageButton;
        private LinearLayout song_listview_mainLayout;
    }
}
