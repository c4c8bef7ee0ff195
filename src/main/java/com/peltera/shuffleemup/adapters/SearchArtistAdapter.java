package com.peltera.shuffleemup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.services.MediaPlayerService;
import com.peltera.shuffleemup.utilities.ImageLoader;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Custom ArrayAdapter class to populate Artist ListView
 */
public class SearchArtistAdapter extends ArrayAdapter<String[]> {
    private Context context;
    private ArrayList<String[]> artistArray;
    public ImageLoader imageLoader;

    private final Logger log = Logger.getLogger(SearchArtistAdapter.class.getSimpleName());

    /**
     * Constructor
     * @param context current activity context
     * @param artistArray listView array
     */
    public SearchArtistAdapter(Context context, ArrayList<String[]> artistArray) {
        // The same layout id is inflated in getView; keep the two in step.
        super(context, R.layout.artist_listview_layout, artistArray);

        this.context = context;
        this.artistArray = artistArray;

        // Instantiate new ImageLoader
        imageLoader = new ImageLoader(context.getApplicationContext());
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
            row = theInflater.inflate(R.layout.artist_listview_layout, parent, false);
        }

        // Create new ViewHolder object
        ViewHolder viewHolder = new ViewHolder();

        // Assign each view object to the layout views
        viewHolder.artist_listView_imageView = (ImageView)row.findViewById(R.id.artist_listView_imageView);
        // The artist layout reuses the playlists_name_textView and playlists_tracks_textView ids
        // for the artist name and track count.
        viewHolder.artist_artist_textView = (TextView)row.findViewById(R.id.playlists_name_textView);
        viewHolder.artist_tracks_textView = (TextView)row.findViewById(R.id.playlists_tracks_textView);
        viewHolder.artist_albums_textView = (TextView)row.findViewById(R.id.artist_albums_textView);

        // Artist rows need at least nine entries: [2] is the name, [5] the track count, [6] the
        // album count and [8] the image key.
        String[] artist = artistArray.get(position);

        // Set each textView String
        viewHolder.artist_artist_textView.setText(artist[2]);
        // Both labels need MediaPlayerService.getContext() to be non-null when a row is bound.
        viewHolder.artist_tracks_textView.setText(MediaPlayerService.getContext().getString(R.string.tracks)
                + " " + artist[5]);
        viewHolder.artist_albums_textView.setText(MediaPlayerService.getContext().getString(R.string.albums)
                + " " + artist[6]);

        // Display image thumbnail
        imageLoader.displayImage(artist[8], viewHolder.artist_listView_imageView);

        // Return the completed row view for the listView
        return row;
    }

    /**
     * ViewHolder class. Holds the row views
     */
    static class ViewHolder {
        private ImageView artist_listView_imageView;
        private TextView artist_artist_textView;
        private TextView artist_tracks_textView;
        private TextView artist_albums_textView;
    }

}
