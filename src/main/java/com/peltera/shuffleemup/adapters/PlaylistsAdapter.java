package com.peltera.shuffleemup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.listeners.HapticListner;
import com.peltera.shuffleemup.listeners.PlaylistPopupMenuListener;
import com.peltera.shuffleemup.services.MediaPlayerService;
import com.peltera.shuffleemup.utilities.ImageLoader;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 *Custom adapter class for playlists listView
 */
public class PlaylistsAdapter extends ArrayAdapter<String[]> {

    /**
     * The superclass holds this same list instance, and it is also handed to each menu listener,
     * so all three work on one list.
     */
    private Context context;
    private ArrayList<String[]> playlistsArray;
    private ImageLoader imageLoader;

    private final Logger log = Logger.getLogger(PlaylistsAdapter.class
            .getSimpleName());

    /**
     * Constructor
     *
     * @param context        current activity context
     * @param playlistsArray listView array
     */
    public PlaylistsAdapter(Context context, ArrayList<String[]> playlistsArray) {
        // The layout passed here is the one getView inflates itself, so the two must stay the
        // same.
        super(context, R.layout.playlists_listview_layout, playlistsArray);

        this.context = context;
        this.playlistsArray = playlistsArray;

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
            row = theInflater.inflate(R.layout.playlists_listview_layout, parent,
                    false);
        }

        // Create new ViewHolder object
        ViewHolder viewHolder = new ViewHolder();

        // Get the playlist list
        String[] playlist = playlistsArray.get(position);

        // Assign each text view variable to the proper listView textView ID's;
        viewHolder.name_textView = (TextView) row
                .findViewById(R.id.playlists_name_textView);
        // Views are looked up again on every call, because the holder is never stored on the row.
        viewHolder.tracks_textView = (TextView) row
                .findViewById(R.id.playlists_tracks_textView);
        viewHolder.albumArt_imageView = (ImageView) row
                .findViewById(R.id.playlists_listView_imageView);
        viewHolder.menu_imageButton = (ImageButton) row
                .findViewById(R.id.playlists_menu_imageButton);
        // A focusable child in a ListView row keeps the row itself from receiving item clicks, so
        // the button is made non-focusable.
        viewHolder.menu_imageButton.setFocusable(false);
        viewHolder.menu_imageButton.setOnTouchListener(new HapticListner());
        // A new listener is attached on each bind. Rows are recycled, so reusing the old listener
        // would act on whatever playlist the row showed before.
        viewHolder.menu_imageButton
                .setOnClickListener(new PlaylistPopupMenuListener(playlist, this,
                        playlistsArray));

        // Set each textView String
        viewHolder.name_textView.setText((playlist[1]));
        // Playlist rows need at least five entries: [1] is the name, [3] is the track count and
        // [4] is the image key passed to ImageLoader. The label needs
        // MediaPlayerService.getContext() to be non-null.
        viewHolder.tracks_textView.setText(MediaPlayerService.getContext().getString(R.string.tracks)+
                " " + playlist[3]);

        // Display image thumbnail
        imageLoader.displayImage(playlist[4], viewHolder.albumArt_imageView);

        // Return the completed row view for the listView
        return row;
    }

    /**
     * ViewHolder class. Holds the row views
     */
    static class ViewHolder {
        private TextView name_textView;
        private TextView tracks_textView;
        private ImageView albumArt_imageView;
        private ImageButton menu_imageButton;
    }
}
