package com.peltera.shuffleemup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.peltera.shuffleemup.R;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Custom ArrayAdapter class to populate Genre ListView
 */
public class GenreAdapter extends ArrayAdapter<String[]> implements SectionIndexer {
    /**
     * Section letters in index order: "#" is section 0, "1" to "9" are sections 1 to 9, and "A" is
     * section 10, so the section number is the offset into this string.
     */
    private static final String LOGTAG = "GenreAdapter";

    private Context context;
    private ArrayList<String[]> genreArray;
    private static String sections = "#123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private final Logger log = Logger.getLogger(GenreAdapter.class.getSimpleName());

    /**
     * Constructor
     * @param context current activity context
     * @param genreArray genre array
     */
    public GenreAdapter(Context context, ArrayList<String[]> genreArray) {
        super(context, R.layout.genre_listview_layout, genreArray);

        this.context = context;
        this.genreArray = genreArray;
    }

    /**
     * Populates a row of the ListView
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
            row = theInflater.inflate(R.layout.genre_listview_layout, parent, false);
        }

        // Create new ViewHolder object
        ViewHolder viewHolder = new ViewHolder();

        // Assign each text view variable to the proper listView textView ID's;

        viewHolder.genre_genre_textView = (TextView) row.findViewById(R.id.genre_genre_textView);
        viewHolder.genre_tracks_textView = (TextView) row.findViewById(R.id.genre_tracks_textView);

        // Each genre row needs at least two entries: [0] is the genre name and [1] is its track
        // count.
        String[] genre = genreArray.get(position);

        // Set each textView String
        viewHolder.genre_genre_textView.setText(genre[0]);
        viewHolder.genre_tracks_textView.setText("Tracks: "+genre[1]);

        // Return the completed row view for the listView
        return row;
    }

    /**
     * ViewHolder class. Holds the row views
     */
    static class ViewHolder {
        private TextView genre_genre_textView;
        private TextView genre_tracks_textView;
    }

    @Override
    public int getPositionForSection(int section) {
        log.info("Get position for section");
        // Returns the first row whose upper-cased name starts with the section's character. Names
        // such as "rock" therefore match section "R". Section must be 0 to 35, or charAt throws.
        for (int i=0; i < this.getCount(); i++) {
            // Empty names are skipped because charAt(0) on "" would throw.
            if (this.getItem(i)[0].length()>0) {
                String item = this.getItem(i)[0].toUpperCase();
                if (item.charAt(0) == sections.charAt(section)) {
                    return i;
                }
            }
        }
        // If no row matches, this returns 0 and the list jumps to the top. A name starting with
        // "0" matches no section, since "0" is not in the string.
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        log.info("Get section");
        // Every position reports section 0, whatever its first letter.
        return 0;
    }

    @Override
    public Object[] getSections() {
        log.info("Get sections");
        // Builds one single-character String per section, 36 in all, in the same order as
        // getPositionForSection expects.
        String[] sectionsArr = new String[sections.length()];
        for (int i=0; i<sections.length(); i++) {
            sectionsArr[i] = ""+sections.charAt(i);
        }
        return sectionsArr;
    }
}
