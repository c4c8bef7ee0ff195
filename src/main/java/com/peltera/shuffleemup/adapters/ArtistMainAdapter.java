/*
 * Binds a list of artist records, each a String array, to rows showing the artist name, track
 * count, album count and an image, and supplies letter sections for fast scrolling. getView reuses
 * a recycled row when one is given, finds its child views and fills them from fixed indices of the
 * record. getSections turns each character of the sections string into a section label, and
 * getPositionForSection finds the first artist whose name starts with the chosen section's
 * character.
 */
package com.peltera.shuffleemup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.services.MediaPlayerService;
import com.peltera.shuffleemup.utilities.ImageLoader;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ArtistMainAdapter extends ArrayAdapter<String[]> implements SectionIndexer {

    private final Logger log = Logger.getLogger(ArtistMainAdapter.class.getSimpleName());
    private Context context;
    private ArrayList<String[]> artistArray;
    private static final String LOGTAG = "ArtistMainAdapter";
    /**
     * Section index i refers to character i: 0 is '#', 1 to 9 are the digits '1' to '9', and 10
     * onward are 'A' to 'Z'.
     */
    private static String sections = "#123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public ImageLoader imageLoader;

    public ArtistMainAdapter(Context context, ArrayList<String[]> artistArray) {

        super(context, R.layout.artist_listview_layout, artistArray);

        this.context = context;
        this.artistArray = artistArray;
        imageLoader = new ImageLoader(context.getApplicationContext());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater theInflater = LayoutInflater.from(context);
        View row;

        if (convertView != null) {
            row = convertView;
        } else {
            row = theInflater.inflate(R.layout.artist_listview_layout, parent, false);
        }
        final ViewHolder viewHolder = new ViewHolder();

        viewHolder.artist_listView_imageView = (ImageView) row.findViewById(R.id.artist_listView_imageView);
        // The name and track-count views are looked up under the playlists_* ids in this row
        // layout.
        viewHolder.artist_artist_textView = (TextView) row.findViewById(R.id.playlists_name_textView);
        viewHolder.artist_tracks_textView = (TextView) row.findViewById(R.id.playlists_tracks_textView);
        viewHolder.artist_albums_textView = (TextView) row.findViewById(R.id.artist_albums_textView);

        // Artist records use index 1 for the name, 2 for the track count, 3 for the album count
        // and 4 for the value the ImageLoader uses to find the image.
        final String[] artist = artistArray.get(position);

        viewHolder.artist_artist_textView.setText(artist[1]);
        viewHolder.artist_tracks_textView.setText(MediaPlayerService.getContext().getString(R.string.tracks) + " " + artist[2]);
        viewHolder.artist_albums_textView.setText(MediaPlayerService.getContext().getString(R.string.albums) + " " + artist[3]);
        imageLoader.displayImage(artist[4], viewHolder.artist_listView_imageView);

        return row;
    }

    static class ViewHolder {

        private ImageView artist_listView_imageView;
        private TextView artist_artist_textView;
        private TextView artist_tracks_textView;
        private TextView artist_albums_textView;

    }

    /**
     * Scans the list in order and returns the first artist whose upper-cased name starts with the
     * section's character. For example, section 10 is 'A', so "adele" matches at its position.
     * Empty names are skipped. An index past the string's end throws.
     */
    public int getPositionForSection(int section) {
        log.info("Get position for section");
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i)[1].length() > 0) {
                String item = getItem(i)[1].toUpperCase();

                if (item.charAt(0) == sections.charAt(section)) {
                    return i;
                }
            }
        }
        // If no artist matches, the list scrolls to position 0.
        return 0;
    }

    public int getSectionForPosition(int position) {
        log.info("Get section");
        return 0;
    }

    public Object[] getSections() {
        log.info("Get sections");
        String[] sectionsArr = new String[sections.length()];
        for (int i = 0; i < sections.length(); i++) {
            sectionsArr[i] = "" + sections.charAt(i);
        }
        return sectionsArr;
    }
}
