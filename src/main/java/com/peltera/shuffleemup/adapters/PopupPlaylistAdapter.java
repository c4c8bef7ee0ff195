package com.peltera.shuffleemup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.beaglebuddy.mp3.MP3;
import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.activities.MainActivity;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Custom adapter class for the popup playlist listView
 */
public class PopupPlaylistAdapter extends ArrayAdapter<String[]> {
    private static final String LOGTAG = "SongAdapter";
    private Context context;
    private ArrayList<String[]> playlistArray;
    private MP3 mp3Tag;

    private final Logger log = Logger.getLogger(PopupPlaylistAdapter.class
            .getSimpleName());

    /**
     * Constructor
     *
     * @param context       current activity context
     * @param playlistArray listView array
     */
    public PopupPlaylistAdapter(Context context, ArrayList<String[]> playlistArray) {
        // The same layout id is inflated in getView; keep the two in step.
        super(context, R.layout.popup_playlist_listview_item, playlistArray);

        this.context = context;
        this.playlistArray = playlistArray;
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
            row = theInflater.inflate(R.layout.popup_playlist_listview_item,
                    parent, false);
        }

        // Create new ViewHolder object
        ViewHolder viewHolder = new ViewHolder();

        // Assign each text view variable to the proper listView textView ID's;
        viewHolder.name_textView = (TextView) row
                .findViewById(R.id.popup_playlist_listview_item_name_textView);
        // Looked up again on every bind, because the holder is not kept on the row.
        viewHolder.tracks_TextView = (TextView) row
                .findViewById(R.id.popup_playlist_listview_item_tracks_textView);

        // Get the playlist list
        String[] playlist = playlistArray.get(position);

        // Set each textView String
        viewHolder.name_textView.setText(playlist[1]);
        // Playlist rows use the same shape as in PlaylistsAdapter: [1] is the name and [3] is the
        // track count. The label here comes from MainActivity.getContext(), which must be
        // non-null.
        viewHolder.tracks_TextView.setText(MainActivity.getContext().
                getString(R.string.tracks) + " " + playlist[3]);

        // Return the completed row view for the listView
        return row;
    }

    /**
     * ViewHolder class. Holds the row views
     */
    static class ViewHolder {
        private TextView name_textView;
        private TextView tracks_TextView;
    }
}
