/*
 * Binds the tracks of one album, each a String array, to list rows showing the track number,
 * title, length and an editable rating, plus a popup menu button. Each bind resets the row's
 * colours and background and then highlights the row whose id matches the track MediaPlayerService
 * reports as playing. When the user changes a rating, the track's Mp3s record is looked up through
 * MediaPlayerService and the change is passed to the now-playing fragment from MainActivity. Index
 * 8 of each record is the track id and must parse as a long, or binding throws.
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

public class AlbumTracksAdapter extends ArrayAdapter<String[]> {

    private final Logger log = Logger.getLogger(AlbumTracksAdapter.class.getSimpleName());

    private Context context;
    private ArrayList<String[]> albumTrackArray;
    private MP3 mp3Tag;

    public AlbumTracksAdapter(Context context, ArrayList<String[]> albumTrackArray) {

        super(context, R.layout.albumtrack_listview_layout, albumTrackArray);

        this.context = context;
        this.albumTrackArray = albumTrackArray;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater theInflater = LayoutInflater.from(context);
        View row;
        if (convertView != null) {
            row = convertView;
        } else {

            row = theInflater.inflate(R.layout.albumtrack_listview_layout, parent, false);
        }
        final ViewHolder viewHolder = new ViewHolder();

        // Track records use index 2 for the title, 5 for the duration, 6 for the rating, 7 for the
        // track number and 8 for the numeric track id.
        final String[] song = albumTrackArray.get(position);

        viewHolder.albumTracks_track_textView = (TextView) row.findViewById(R.id.albumTracks_track_textView);
        viewHolder.albumTracks_title_textView = (TextView) row.findViewById(R.id.albumTracks_title_textView);
        viewHolder.albumTracks_length_textView = (TextView) row.findViewById(R.id.albumTracks_length_textView);
        viewHolder.albumTracks_listview_ratingBar = (RatingBar) row.findViewById(R.id.albumTracks_listview_ratingBar);
        viewHolder.albumTracks_listview_mainLayout = (LinearLayout) row.findViewById(R.id.albumTracks_listview_mainLayout);
        viewHolder.albumTracks_menu_imageButton = (ImageButton) row.findViewById(R.id.albumTracks_menu_imageButton);

        // Making the button unfocusable keeps it from taking focus away from the list row. The
        // popup listener is given the parsed track id at index 8.
        viewHolder.albumTracks_menu_imageButton.setFocusable(false);
        viewHolder.albumTracks_menu_imageButton.setOnTouchListener(new HapticListner());
        viewHolder.albumTracks_menu_imageButton.setOnClickListener(new MainPopupMenuListener(Long.parseLong(song[8])));

        // A track number of "0" is shown blank. Otherwise a dot is added, so "7" is shown as "7.".
        if (!song[7].equals("0")) {
            viewHolder.albumTracks_track_textView.setText(song[7] + ".");
        } else {
            viewHolder.albumTracks_track_textView.setText("");
        }

        viewHolder.albumTracks_title_textView.setText(song[2]);
        viewHolder.albumTracks_length_textView.setText(TimeConverter.currentDuration(Long.parseLong(song[5])));
        viewHolder.albumTracks_listview_ratingBar.setHapticFeedbackEnabled(true);
        viewHolder.albumTracks_listview_ratingBar.setOnTouchListener(new HapticListner());
        // The rating string must parse as a float, for example "3.5".
        viewHolder.albumTracks_listview_ratingBar.setRating(Float.valueOf(song[6]));
        viewHolder.albumTracks_listview_ratingBar.setFocusable(false);
        viewHolder.albumTracks_listview_ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar r, float rating, boolean fromUser) {
                // Runs for every rating change, including the ones setRating makes, but only a
                // change with fromUser set is forwarded. This keeps a programmatic setRating on a
                // recycled row, which still has its old listener, from being saved as a user
                // rating.
                Mp3s mp3s = MediaPlayerService.getMp3DatabaseData().getMp3(Long.parseLong(song[8]));
                if (fromUser) {
                    MainActivity.getNowPlayingFragment().listViewRating(rating, fromUser, mp3s, context);
                }
            }
        });

        // The default colours are set on every bind so that a recycled row that was highlighted as
        // the playing track goes back to normal.
        viewHolder.albumTracks_track_textView.setTextColor(context.getResources().getColor(R.color.holo_blue_light));
        viewHolder.albumTracks_title_textView.setTextColor(context.getResources().getColor(R.color.white));
        viewHolder.albumTracks_length_textView.setTextColor(context.getResources().getColor(R.color.holo_blue_dark));

        // Setting a background resource can replace the view's padding with the drawable's own
        // padding. The bottom padding is saved first and put back on all four sides after each
        // background change.
        final int padding = viewHolder.albumTracks_listview_mainLayout.getPaddingBottom();
        viewHolder.albumTracks_listview_mainLayout.setBackgroundResource(R.drawable.listview_selector);
        viewHolder.albumTracks_listview_mainLayout.setPadding(padding, padding, padding, padding);

        if (MediaPlayerService.getPlayTrack() != null) {
            // Compares the record's id string with the playing track's id as a string, so id 42
            // matches "42" but not "042".
            if (song[8].equals(String.valueOf(MediaPlayerService.getPlayTrack().getId()))) {
                viewHolder.albumTracks_listview_mainLayout.setBackgroundResource(R.drawable.list_background_pressed);
                viewHolder.albumTracks_listview_mainLayout.setPadding(padding, padding, padding, padding);
                viewHolder.albumTracks_track_textView.setTextColor(context.getResources().getColor(R.color.white));
                viewHolder.albumTracks_title_textView.setTextColor(context.getResources().getColor(R.color.white));
                viewHolder.albumTracks_length_textView.setTextColor(context.getResources().getColor(R.color.white));
            }
        }
        return row;

    }

    static class ViewHolder {

        private TextView albumTracks_track_textView;
        private TextView albumTracks_title_textView;
        private TextView albumTracks_length_textView;
        private RatingBar albumTracks_listview_ratingBar;
        private LinearLayout albumTracks_listview_mainLayout;
        private ImageButton albumTracks_menu_imageButton;
    }
}
