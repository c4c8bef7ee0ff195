/*
 * Shows one album, named by the "artist" and "album" arguments, with a header and a list of its
 * tracks, and acts on taps to change what MediaPlayerService plays. loadSongArrayTask reads the
 * track rows from the service's database and adds them one by one to the static songArray behind
 * the list adapter. After the last row it fills the header from the first row. Each row is a
 * String[] whose index 8 holds the track id used for lookups and playlist entries. A fab tap
 * replaces the playlist with the album, a fab long press appends the album, a row tap plays that
 * track and a row long press puts it first in the queue; each then shows the now-playing fragment.
 */
package com.peltera.shuffleemup.fragments;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.activities.MainActivity;
import com.peltera.shuffleemup.adapters.AlbumTracksAdapter;
import com.peltera.shuffleemup.data.Mp3s;
import com.peltera.shuffleemup.listeners.HapticListner;
import com.peltera.shuffleemup.services.MediaPlayerService;
import com.peltera.shuffleemup.utilities.ImageLoader;
import com.peltera.shuffleemup.utilities.TimeConverter;
import com.peltera.shuffleemup.utilities.fab.FloatingActionButton;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class AlbumFragment extends Fragment implements View.OnClickListener {

    private static final Logger log = Logger.getLogger(AlbumFragment.class.getSimpleName());

    private View rootview;
    private TextView album_album_textView;
    private TextView album_artist_textView;
    private TextView album_year_textView;
    private TextView album_tracks_textView;
    private TextView album_length_textView;
    public ImageLoader imageLoader;
    /**
     * Static and replaced by each new view, together with songArray, so a load only updates the
     * adapter built over its own list.
     */
    private static AlbumTracksAdapter albumTrackAdapter;
    private ListView albumSongs_listView;
    private ImageButton album_albumArt_imageButton;
    private FloatingActionButton fabButton;
    /**
     * artist and album are static and overwritten by each new view; the load task reads them on
     * its worker thread when it runs.
     */
    private static String artist;
    private static String album;
    private static ArrayList<String[]> songArray;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
        rootview = inflater.inflate(R.layout.fragment_album, container, false);
        imageLoader = new ImageLoader(MainActivity.getContext());

        Bundle bundle = getArguments();
        // The arguments bundle must exist and carry "artist" and "album"; without arguments
        // getArguments returns null and this line throws.
        artist = bundle.getString("artist");
        album = bundle.getString("album");
        // A fresh list for each view gives this load its own identity for the stale check in
        // loadSongArrayTask.
        songArray = new ArrayList<>();
        // execute() uses AsyncTask's default serial executor, so this load waits behind any other
        // task started that way.
        new loadSongArrayTask().execute();

        album_albumArt_imageButton = (ImageButton)rootview.findViewById(R.id.album_albumArt_imageButton);

        fabButton =(FloatingActionButton)rootview.findViewById(R.id.album_fab);
        fabButton.setHapticFeedbackEnabled(true);
        fabButton.setOnTouchListener(new HapticListner());
        fabButton.setOnClickListener(this);
        fabButton.setLongClickable(true);
        fabButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Appends every track, the first included, to the end of the current playlist
                // without clearing it; each row's id at index 8 goes through addToPlayList.
                for(int i = 0; i < songArray.size(); i++) {
                    MediaPlayerService.getPlayList().add(MediaPlayerService.addToPlayList(Long.valueOf(songArray.get(i)[8])));
                }
                MainActivity.getNowPlayingFragment().getUpcomingPlaylistAdapter().notifyDataSetChanged();
                // Unlike the plain fab tap, this path switches album mode off in the now-playing
                // fragment.
                MainActivity.getNowPlayingFragment().turnAlbumModeOff();
                MainActivity.getMyFragmentManager().beginTransaction().replace(R.id.container, MainActivity.getNowPlayingFragment()).commit();
                MainActivity.setToolbarTitle(MainActivity.getContext().getString(R.string.side_menu_now_playing));
                // Marks drawer position 0 as selected, matching the now-playing screen shown
                // above.
                MainActivity.getmNavigationDrawerFragment().setNavDrawerPosition(0);
                return true;
            }
        });

        album_album_textView = (TextView)rootview.findViewById(R.id.album_album_textView);
        album_artist_textView = (TextView)rootview.findViewById(R.id.album_artist_textView);
        album_year_textView = (TextView)rootview.findViewById(R.id.album_year_textView);
        album_tracks_textView = (TextView)rootview.findViewById(R.id.album_tracks_textView);
        album_length_textView = (TextView)rootview.findViewById(R.id.album_length_textView);

        albumTrackAdapter = new AlbumTracksAdapter(getActivity(), songArray);
        albumSongs_listView = (ListView)rootview.findViewById(R.id.album_songs_listView);
        albumSongs_listView.setAdapter(albumTrackAdapter);
        albumSongs_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The track is looked up by the id at index 8 of the tapped row; the host activity
                // must implement AlbumSongListener, or the cast below throws ClassCastException.
                Mp3s mp3 = MediaPlayerService.getMp3DatabaseData().getMp3(Long.valueOf(albumTrackAdapter.getItem(position)[8]));
                AlbumSongListener listener = (AlbumSongListener) getActivity();
                // A track with no file path is not played, but the screen still switches to now
                // playing.
                if (mp3.getFilePath() != null) {
                    listener.onAlbumSongSelected(mp3);
                }
                MainActivity.getMyFragmentManager().beginTransaction().replace(R.id.container, MainActivity.getNowPlayingFragment()).commit();
                MainActivity.setToolbarTitle(MainActivity.getContext().getString(R.string.side_menu_now_playing));

            }
        });
        albumSongs_listView.setLongClickable(true);
        albumSongs_listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View v, int index, long id) {
                log.info("onItemLongClick(...)");
                    Mp3s mp3 = MediaPlayerService.getMp3DatabaseData().getMp3(Long.valueOf(albumTrackAdapter.getItem(index)[8]));
                    // Index 0 puts this track at the head of the upcoming list, ahead of what was
                    // already queued.
                    MediaPlayerService.getPlayList().add(0, mp3);
                    MainActivity.getNowPlayingFragment().getUpcomingPlaylistAdapter().notifyDataSetChanged();
                    MainActivity.getMyFragmentManager().beginTransaction().replace(R.id.container, MainActivity.getNowPlayingFragment()).commit();
                    MainActivity.setToolbarTitle(MainActivity.getContext().getString(R.string.side_menu_now_playing));
                    MediaPlayerService.turnOffAlbumMode();
                return true;
            }
        });
        return rootview;
    }


    /**
     * Fills the header from the first row and the row count; it needs at least one row, since
     * get(0) on an empty list throws IndexOutOfBoundsException.
     */
    private void setAlbumInfo() {

            imageLoader.displayImage(songArray.get(0)[4], album_albumArt_imageButton);
            album_album_textView.setText(songArray.get(0)[0]);
            album_artist_textView.setText(songArray.get(0)[1]);
            // A year of "0" is shown as blank.
            if (!songArray.get(0)[3].equals("0")) {
                album_year_textView.setText(songArray.get(0)[3]);
            } else {
                album_year_textView.setText("");
            }
            album_tracks_textView.setText(String.valueOf(songArray.size()));

            // Adds up the index 5 value of every row; rows holding 200 and 300 give 500, which
            // TimeConverter formats. A value that is not a number throws NumberFormatException.
            Long sum = 0L;
            for(int i=0; i<songArray.size(); i++) {
                sum = sum + Long.parseLong(songArray.get(i)[5]);
            }
            album_length_textView.setText(TimeConverter.currentDuration(sum));

    }

    @Override
    public void onClick(View view) {
        // Nothing happens before the first track row has loaded.
        if (view.getId() == R.id.album_fab && songArray.size() > 0) {
            // Putting null for a key in SharedPreferences removes that key, so no saved playlist
            // name remains.
            MediaPlayerService.getPrefEditor().putString("currentPlaylist", null).commit();
            // Runs while the playlist still holds its old entries, before the clear below.
            MediaPlayerService.recordTempPlayList();
            MediaPlayerService.getPlayList().clear();
            MediaPlayerService.getPreviousPlayed().clear();
            // Queue every track after the first; the first one is started directly below
            for(int i = 1; i < songArray.size(); i++) {
                MediaPlayerService.getPlayList().add(MediaPlayerService.addToPlayList(Long.valueOf(songArray.get(i)[8])));
            }
            // The host must be a MainActivity; any other activity makes this cast throw.
            AlbumSongListener songListener = (MainActivity) getActivity();
            Mp3s mp3 = MediaPlayerService.getMp3DatabaseData().getMp3(Long.valueOf(songArray.get(0)[8]));
            songListener.onAlbumSongSelected(mp3);

            AlbumAlbumListener listener = (AlbumAlbumListener) getActivity();
            // The album listener is notified only after the first track has been handed to the
            // song listener.
            listener.onAlbumAlbumSelected();
            MainActivity.getMyFragmentManager().beginTransaction().replace(R.id.container, MainActivity.getNowPlayingFragment()).commit();
            MainActivity.setToolbarTitle(MainActivity.getContext().getString(R.string.side_menu_now_playing));
            MainActivity.getmNavigationDrawerFragment().setNavDrawerPosition(0);
        }
    }
    /**
     * Publishes rows one at a time, so the list fills while the query's results are still being
     * handed over, and the header waits for onPostExecute.
     */
    private class loadSongArrayTask extends AsyncTask<Void, String[], Void> {

        /**
         * The list of the album this load was started for. Once another album is opened, this
         * load no longer adds rows or fills the header.
         */
        private final ArrayList<String[]> albumSongArray = songArray;

        @Override
        protected Void doInBackground(Void... params) {

            // Rows arrive in the order the database query returns them.
            ArrayList<String[]> tempArrayList = MediaPlayerService.getMp3DatabaseData().getAlbumTracksArrayList(album, artist);
            for(int i=0; i<tempArrayList.size(); i++) {
                publishProgress(tempArrayList.get(i));
            }
            return null;
        }
        @Override
        protected void onProgressUpdate(String[]... values) {

            if (albumSongArray == songArray) {
                songArray.add(values[0]);
                // The adapter wraps songArray, so notifying it redraws the row just added.
                albumTrackAdapter.notifyDataSetChanged();
            }

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (albumSongArray == songArray) {
                // Runs only after every row has arrived, so the track count and total length cover
                // the whole album.
                setAlbumInfo();
            }
        }
    }
    @Override
    public void onResume() {
        MediaPlayerService.setAlbumFragmentActive(true);
        // An album named "Unknown" shows the artist's name as the title instead.
        if (album.equals("Unknown")) {
            MainActivity.setToolbarTitle(artist);
        } else {
            MainActivity.setToolbarTitle(album);
        }
        super.onResume();
    }
    @Override
    public void onPause() {
        MediaPlayerService.setAlbumFragmentActive(false);
        super.onPause();
    }

    /**
     * The host activity implements this to start the track passed from a row or fab tap.
     */
    public interface AlbumSongListener {
        void onAlbumSongSelected(Mp3s mp3);
    }
    public interface AlbumAlbumListener {
        void onAlbumAlbumSelected();
    }
}
