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
 * Custom ArrayAdapter class to populate Album ListView
 */
public class SearchAlbumAdapter extends ArrayAdapter<String[]> {
    private Context context;
    private ArrayList<String[]> albumArray;
    public ImageLoader imageLoader;

    private final Logger log = Logger.getLogger(SearchAlbumAdapter.class.getSimpleName());

    /**
     * Constructor
     * @param context current activity context
     * @param albumArray listView array
     */
    public SearchAlbumAdapter(Context context, ArrayList<String[]> albumArray) {
        // The same layout id is inflated in getView; keep the two in step.
        super(context, R.layout.album_listview_layout, albumArray);

        this.context = context;
        this.albumArray = albumArray;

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
            row = theInflater.inflate(R.layout.album_listview_layout, parent, false);
        }

        // Create new ViewHolder object
        ViewHolder viewHolder = new ViewHolder();

        // Assign each view object to the layout views
        viewHolder.album_albumArt_imageView = (ImageView)row.findViewById(R.id.album_listView_albumArt_imageView);
        // Looked up again on every bind, because the holder is not kept on the row.
        viewHolder.album_album_textView = (TextView)row.findViewById(R.id.album_listview_album_textView);
        viewHolder.album_artist_textView = (TextView)row.findViewById(R.id.album_listview_artist_textView);
        viewHolder.album_year_textView = (TextView)row.findViewById(R.id.album_listview_year_textView);
        viewHolder.album_tracks_textView = (TextView)row.findViewById(R.id.album_listview_tracks_textView);

        // Album rows need at least nine entries: [2] is the artist, [3] the album, [4] the year,
        // [5] the track count and [8] the image key.
        String[] album = albumArray.get(position);

        // Set each textView String
        viewHolder.album_album_textView.setText(album[3]);
        viewHolder.album_artist_textView.setText(album[2]);
        viewHolder.album_tracks_textView.setText(MediaPlayerService.getContext().getString(R.string.tracks)
                + " " + album[5]);

        // A year of exactly "0" means it is unknown and is shown as blank. "" must be set
        // explicitly, or a recycled row keeps the previous album's year.
        if (!album[4].equals("0")){
            viewHolder.album_year_textView.setText(album[4]);

        } else {
            viewHolder.album_year_textView.setText("");
        }

        // Display image thumbnail
        imageLoader.displayImage(album[8], viewHolder.album_albumArt_imageView);

        // Return the completed row view for the listView
        return row;
    }

    /**
     * ViewHolder class. Holds the row views
     */
    static class ViewHolder {
        private ImageView album_albumArt_imageView;
        private TextView album_album_textView;
        private TextView album_artist_textView;
        private TextView album_year_textView;
        private TextView album_tracks_textView;
    }

}
