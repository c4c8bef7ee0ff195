/*
 * Binds a list of song records, each a String array, to rows showing the title, artist, length and
 * an editable rating, plus a popup menu button for each song. Each bind first applies the normal
 * colours and background and then highlights the row whose id matches the track MediaPlayerService
 * reports as playing. A rating the user changes is passed, with the song's Mp3s record, to the
 * now-playing fragment from MainActivity. Index 4 of each record is the song id and must parse as
 * a long, or binding throws.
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
import android.widget.TextView;

import com.beaglebuddy.mp3.MP3;
import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.activities.MainActivity;
import com.peltera.shuffleemup.data.Mp3s;
import com.peltera.shuffleemup.listeners.HapticListner;
import com.peltera.shuffleemup.listeners.MainPopupMenuListener;
import com.peltera.shuffleemup.services.MediaPlayerService;
import com.peltera.shuffleemup.utilities.TimeConverter;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ArtistAdapter extends ArrayAdapter<String[]> {

    private final Logger log = Logger.getLogger(ArtistAdapter.class.getSimpleName());

    private Context context;
    private ArrayList<String[]> artistArray;
    private MP3 mp3Tag;

    public ArtistAdapter(Context context, ArrayList<String[]> artistArray) {

        super(context, R.layout.song_listview_layout, artistArray);

        this.context = context;
        this.artistArray = artistArray;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater theInflater = LayoutInflater.from(context);
        View row;
        if (convertView != null) {
            row = convertView;
        } else {

            row = theInflater.inflate(R.layout.artistsong_listview_layout, parent, false);
        }
        final ViewHolder viewHolder = new ViewHolder();

        // Song records use index 0 for the title, 1 for the artist, 2 for the duration, 3 for the
        // rating and 4 for the numeric song id.
        final String[] song = artistArray.get(position);

        viewHolder.genresong_listview_title_textView = (TextView) row.findViewById(R.id.genresong_listview_title_textView);
        viewHolder.genresong_listview_artist_textView = (TextView) row.findViewById(R.id.genresong_listview_artist_textView);
        viewHolder.genresong_listview_length_textView = (TextView) row.findViewById(R.id.genresong_listview_length_textView);
        viewHolder.genresong_listview_ratingBar = (RatingBar) row.findViewById(R.id.genresong_listview_ratingBar);
        viewHolder.genresong_listview_mainLayout = (LinearLayout) row.findViewById(R.id.genresong_listview_mainLayout);

        viewHolder.genresong_menu_imageButton = (ImageButton) row.findViewById(R.id.genresong_menu_imageButton);
        viewHolder.genresong_menu_imageButton.setOnTouchListener(new HapticListner());
        // The popup menu listener gets the song id, so menu actions apply to this row's song.
        viewHolder.genresong_menu_imageButton.setOnClickListener(new MainPopupMenuListener(Long.parseLong(song[4])));
        viewHolder.genresong_listview_title_textView.setText(song[0]);
        viewHolder.genresong_listview_artist_textView.setText(song[1]);
        viewHolder.genresong_listview_length_textView.setText(TimeConverter.currentDuration(Long.parseLong(song[2])));
        // The rating is set before the new change listener is attached, but on a recycled row the
        // previous listener is still attached when setRating runs.
        viewHolder.genresong_listview_ratingBar.setRating(Float.valueOf(song[3]));
        viewHolder.genresong_listview_ratingBar.setHapticFeedbackEnabled(true);
        viewHolder.genresong_listview_ratingBar.setOnTouchListener(new HapticListner());
        viewHolder.genresong_listview_ratingBar.setFocusable(false);
        viewHolder.genresong_listview_ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar r, float rating, boolean fromUser) {
                // Only changes with fromUser set are forwarded, so rating changes made by
                // setRating during binding are not saved as user ratings.
                Mp3s mp3s = MediaPlayerService.getMp3DatabaseData().getMp3(Long.parseLong(song[4]));
                if (fromUser) {
                    MainActivity.getNowPlayingFragment().listViewRating(rating, fromUser, mp3s, context);
                }
            }
        });

        // The normal colours are set on every bind so that a recycled row that was highlighted
        // before is reset.
        viewHolder.genresong_listview_title_textView.setTextColor(context.getResources().getColor(R.color.holo_blue_light));
        viewHolder.genresong_listview_artist_textView.setTextColor(context.getResources().getColor(R.color.white));
        viewHolder.genresong_listview_length_textView.setTextColor(context.getResources().getColor(R.color.holo_blue_dark));

        // The bottom padding is saved before the background is set and is then put back on all
        // sides, because changing the background can replace the view's padding.
        final int padding = viewHolder.genresong_listview_mainLayout.getPaddingBottom();
        viewHolder.genresong_listview_mainLayout.setBackgroundResource(R.drawable.listview_selector);
        viewHolder.genresong_listview_mainLayout.setPadding(padding, padding, padding, padding);

        if (MediaPlayerService.getPlayTrack() != null) {
            // Compares the id as text: the playing track's numeric id is turned into a string and
            // compared with index 4.
            if (song[4].equals(String.valueOf(MediaPlayerService.getPlayTrack().getId()))) {
                viewHolder.genresong_listview_mainLayout.setBackgroundResource(R.drawable.list_background_pressed);
                viewHolder.genresong_listview_mainLayout.setPadding(padding, padding, padding, padding);
                viewHolder.genresong_listview_title_textView.setTextColor(context.getResources().getColor(R.color.white));
                viewHolder.genresong_listview_artist_textView.setTextColor(context.getResources().getColor(R.color.white));
                viewHolder.genresong_listview_length_textView.setTextColor(context.getResources().getColor(R.color.white));
            }
        }
        return row;
    }

    static class ViewHolder {

        private TextView genresong_listview_title_textView;
        private TextView genresong_listview_artist_textView;
        private TextView genresong_listview_length_textView;
        private RatingBar genresong_listview_ratingBar;
        private LinearLayout genresong_listview_mainLayout;
        private ImageButton genresong_menu_imageButton;
    }
}
