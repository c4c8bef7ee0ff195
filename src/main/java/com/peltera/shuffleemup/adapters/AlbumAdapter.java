/*
 * Binds a list of album records, each a String array, to the rows of an album list and supplies
 * letter sections for fast scrolling. getView reuses a recycled row when one is given, looks up
 * its child views, fills the text from fixed array indices and hands the art value to the
 * ImageLoader this adapter holds. getSections turns each character of the sections string into one
 * section label, and getPositionForSection maps a section index back to the first album whose name
 * starts with that character.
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

public class AlbumAdapter extends ArrayAdapter<String[]> implements SectionIndexer {

    private final Logger log = Logger.getLogger(AlbumAdapter.class.getSimpleName());

    private Context context;
    private ArrayList<String[]> albumArray;

    private static final String LOGTAG = "AlbumAdapter";
    /**
     * Section index i refers to character i of this string: 0 is '#', 1 to 10 are the digits '0'
     * to '9', and 11 onward are 'A' to 'Z'.
     */
    private static String sections = "#0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public ImageLoader imageLoader;

    public AlbumAdapter(Context context, ArrayList<String[]> albumArray) {

        super(context, R.layout.album_listview_layout, albumArray);

        this.context = context;
        this.albumArray = albumArray;
        imageLoader = new ImageLoader(context.getApplicationContext());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater theInflater = LayoutInflater.from(context);
        View row;
        if (convertView != null) {
            row = convertView;
        } else {

            row = theInflater.inflate(R.layout.album_listview_layout, parent, false);
        }
        // The holder is filled fresh on every call, so each bind finds the child views again, even
        // on a recycled row.
        final ViewHolder viewHolder = new ViewHolder();

        viewHolder.album_albumArt_imageView = (ImageView) row.findViewById(R.id.album_listView_albumArt_imageView);
        viewHolder.album_album_textView = (TextView) row.findViewById(R.id.album_listview_album_textView);
        viewHolder.album_artist_textView = (TextView) row.findViewById(R.id.album_listview_artist_textView);
        viewHolder.album_year_textView = (TextView) row.findViewById(R.id.album_listview_year_textView);
        viewHolder.album_tracks_textView = (TextView) row.findViewById(R.id.album_listview_tracks_textView);
        // Album records use index 1 for the artist, 2 for the album name, 3 for the year, 4 for
        // the track count and 5 for the value the ImageLoader uses to find the art.
        String[] album = albumArray.get(position);
        viewHolder.album_album_textView.setText(album[2]);
        viewHolder.album_artist_textView.setText(album[1]);
        viewHolder.album_tracks_textView.setText(MediaPlayerService.getContext().getString(R.string.tracks) + " " + album[4]);
        // A year of "0" is shown as an empty field. The else branch also clears any year left on a
        // recycled row.
        if (!album[3].equals("0")) {
            viewHolder.album_year_textView.setText(album[3]);
        } else {
            viewHolder.album_year_textView.setText("");
        }

        imageLoader.displayImage(album[5], viewHolder.album_albumArt_imageView);


        return row;

    }

    static class ViewHolder {

        private ImageView album_albumArt_imageView;
        private TextView album_album_textView;
        private TextView album_artist_textView;
        private TextView album_year_textView;
        private TextView album_tracks_textView;


    }

    /**
     * Scans the albums in list order and returns the first one whose upper-cased name starts with
     * the section's character. For example, section 11 is 'A', so "abbey road" matches. Albums
     * with empty names are skipped. A section index past the end of the string throws.
     */
    public int getPositionForSection(int section) {
        log.info("Get position for section");
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i)[2].length() > 0) {
                String item = getItem(i)[2].toUpperCase();

                if (item.charAt(0) == sections.charAt(section)) {
                    return i;
                }
            }
        }
        // If no album starts with the section's character, the list jumps to the top.
        return 0;
    }

    public int getSectionForPosition(int position) {
        log.info("Get section");
        return 0;
    }

    public Object[] getSections() {
        log.info("Get sections");
        String[] sectionsArr = new String[sections.length()];
        for (int i = 0; i < sections.length(); i++)
            sectionsArr[i] = "" + sections.charAt(i);
        return sectionsArr;
    }
}
