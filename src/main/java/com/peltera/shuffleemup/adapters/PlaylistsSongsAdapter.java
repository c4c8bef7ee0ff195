/*
 * Binds playlist song records, each a String[], into list rows, and adds swipe-to-dismiss with
 * undo through the animation library's UndoAdapter. Each record is read at fixed indexes: song id
 * at 0, artist at 1, title at 2, duration at 3, art at 4 and rating at 5. The row's popup menu
 * listener receives the song id, this adapter and the same record list the rows read from. A
 * rating change made by the user is looked up in the media database by song id and passed to the
 * now-playing fragment. Item ids come from the identity of each record array, which is what makes
 * the stable-id promise hold.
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
import com.peltera.shuffleemup.listeners.PlaylistSongPopupMenuListener;
import com.peltera.shuffleemup.services.MediaPlayerService;
import com.peltera.shuffleemup.utilities.ImageLoader;
import com.peltera.shuffleemup.utilities.TimeConverter;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.UndoAdapter;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Custom ArrayAdapter class to populate Playlists Song ListView
 */
public class PlaylistsSongsAdapter extends ArrayAdapter<String[]> implements UndoAdapter {
    private static final String LOGTAG = "SongAdapter";

    private Context context;
    private ArrayList<String[]> songArray;
    /**
     * Created once in the constructor from the application context, and shared by the art loads of
     * every row.
     */
    public ImageLoader imageLoader;
    private final Logger log = Logger.getLogger(PlaylistsSongsAdapter.class.getSimpleName());

    /**
     * Constructor
     * @param context current activity context
     * @param songArray listView array
     */
    public PlaylistsSongsAdapter(Context context, ArrayList<String[]> songArray) {
        // Hands the record list to the animation library's adapter; getItemId reads records
        // through getItem, while getView reads songArray directly.
        super(songArray);

        this.context = context;
        this.songArray = songArray;

        // Instantiate new ImageLoader
        imageLoader = new ImageLoader(context.getApplicationContext());
    }

    @NonNull
    @Override
    public View getUndoView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflates undo_row only when there is no recycled view; attachToRoot is false because
            // the list attaches the returned view itself.
            view = LayoutInflater.from(context).inflate(R.layout.undo_row, parent, false);
        }
        return view;
    }

    @NonNull
    @Override
    public View getUndoClickView(@NonNull View view) {
        // The undo row layout must contain this button id, otherwise findViewById returns null.
        return view.findViewById(R.id.undo_row_undobutton);
    }

    @Override
    public long getItemId(int position) {
        // Java arrays keep Object's identity hashCode, so the id follows the String[] instance and
        // not its contents: one record keeps its id while rows shift after a dismissal, and two
        // records with equal contents normally get different ids.
        return getItem(position).hashCode();
    }

    @Override
    public boolean hasStableIds() {
        // True only holds because getItemId ties each id to a record object rather than to its
        // position.
        return true;
    }

    /**
     * Inflates a row of the ListView
     * @param position list position
     * @param convertView listView view
     * @param parent parent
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
            row = theInflater.inflate(R.layout.playlists_songs_layout, parent, false);
        }

        // Create new ViewHolder object
        ViewHolder viewHolder = new ViewHolder();

        // Get the song list
        String[] song = songArray.get(position);

        // Assign each text view variable to the proper listView textView ID's;
        viewHolder.title_textView = (TextView) row.findViewById(R.id.playlists_songs_title_textView);
        viewHolder.artist_textView = (TextView) row.findViewById(R.id.playlists_songs_artist_textView);
        viewHolder.length_textView = (TextView) row.findViewById(R.id.playlists_songs_length_textView);
        viewHolder.ratingBar = (RatingBar) row.findViewById(R.id.playlists_songs_ratingBar);
        viewHolder.albumArt_imageView = (ImageView) row.findViewById(R.id.playlists_songs_imageView);
        viewHolder.menu_imageButton = (ImageButton) row.findViewById(R.id.playlists_songs_menu_imageButton);
        // Not focusable, so the list row can still take item clicks while the button sits inside
        // it.
        viewHolder.menu_imageButton.setFocusable(false);
        viewHolder.menu_imageButton.setOnTouchListener(new HapticListner());
        // Long.parseLong throws NumberFormatException during binding if index 0 is not a decimal
        // number.
        viewHolder.menu_imageButton.setOnClickListener(new PlaylistSongPopupMenuListener(
                Long.parseLong(song[0]), this, songArray));

        // Set each textView String
        viewHolder.title_textView.setText(song[2]);
        viewHolder.artist_textView.setText(song[1]);
        // Index 3 must parse as a long; TimeConverter turns it into the duration text shown.
        viewHolder.length_textView.setText(TimeConverter.currentDuration(
                Long.parseLong(song[3])));

        imageLoader.displayImage(song[4], viewHolder.albumArt_imageView);

        // On a recycled row, the previous record's listener is still attached at this point, so
        // setRating can fire it with fromUser false. The fromUser check below keeps that call from
        // reaching the fragment. Float.valueOf throws if index 5 is not numeric.
        viewHolder.ratingBar.setRating(Float.valueOf(song[5]));
        viewHolder.ratingBar.setHapticFeedbackEnabled(true);
        viewHolder.ratingBar.setOnTouchListener(new HapticListner());
        viewHolder.ratingBar.setFocusable(false);
        viewHolder.ratingBar
                .setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float rating,
                                                boolean fromUser) {

                        // The database lookup runs on every rating change, including programmatic
                        // ones, before fromUser is checked.
                        Mp3s mp3s = MediaPlayerService.getMp3DatabaseData().getMp3(Long.parseLong(song[0]));
                        if (fromUser) {
                            // Only user changes reach the now-playing fragment, which gets the new
                            // rating, the database record and this adapter's context.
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
         * The holder is filled again on every getView call and is not kept on the row, so each
         * bind repeats every findViewById lookup.
         */
        private TextView title_textView;
        private TextView artist_textView;
        private TextView length_textView;
        private RatingBar ratingBar;
        private ImageView albumArt_imageView;
        private ImageButton menu_imageButton;
    }
}
