package com.peltera.shuffleemup.fragments;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.activities.MainActivity;
import com.peltera.shuffleemup.adapters.ArtistAdapter;
import com.peltera.shuffleemup.adapters.SongAdapter;
import com.peltera.shuffleemup.data.Mp3s;
import com.peltera.shuffleemup.services.MediaPlayerService;
import com.peltera.shuffleemup.utilities.Log4jExceptionHandler;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Lists every song A-Z, or one genre's songs when the "isGenre" argument is true. A tap plays the
 * song and shows Now Playing.
 */
public class SongFragment extends Fragment {

    private static final Logger log = Logger.getLogger(SongFragment.class.getSimpleName());

    private View rootview;
    private ListView songFragment_listView;
    private ArrayList<String[]> songArray;
    private ArrayAdapter<String[]> songAdapter;
    private boolean isGenre;
    private String genre;

    public interface PlaySongListener {
        void onSongSelectedSong(Mp3s mp3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Thread.setDefaultUncaughtExceptionHandler(new Log4jExceptionHandler(MainActivity.getContext()));
        log.info("onCreateView(...)");
        super.onActivityCreated(savedInstanceState);
        rootview = inflater.inflate(R.layout.fragment_song, container, false);

        Bundle bundle = getArguments();
        isGenre = bundle != null && bundle.getBoolean("isGenre");
        if (isGenre) {
            genre = bundle.getString("genre");
        }
        // The refresh flag is cleared once the reload starts, so only this view creation reloads.
        if (songArray == null || MainActivity.isRefreshSongs()) {
            songArray = new ArrayList<>();
            new loadSongArrayTask().execute();
            MainActivity.setRefreshSongs(false);
        }
        if (isGenre) {
            songAdapter = new ArtistAdapter(getActivity(), songArray);
        } else {
            songAdapter = new SongAdapter(getActivity(), songArray);
        }
        songFragment_listView = (ListView) rootview.findViewById(R.id.songFragment_listView);
        songFragment_listView.setAdapter(songAdapter);
        songFragment_listView.setFastScrollEnabled(true);
        songFragment_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Element 4 of a row is the song id.
                Mp3s mp3 = MediaPlayerService.getMp3DatabaseData().getMp3(Long.valueOf(songAdapter.getItem(position)[4]));
                PlaySongListener listener = (PlaySongListener) getActivity();
                listener.onSongSelectedSong(mp3);

                // switches to the Now Playing Fragment
                MainActivity.getMyFragmentManager().beginTransaction().replace(R.id.container, MainActivity.getNowPlayingFragment()).commit();
                MainActivity.setToolbarTitle(MainActivity.getContext().getString(R.string.side_menu_now_playing));
            }
        });
        return rootview;
    }

    @Override
    public void onResume() {
        MediaPlayerService.setSongFragmentActive(true);
        MainActivity.setNav();
        super.onResume();
    }

    @Override
    public void onPause() {
        MediaPlayerService.setSongFragmentActive(false);
        super.onPause();
    }

    /**
     * Reads the songs off the UI thread and shows them on the UI thread.
     */
    private class loadSongArrayTask extends AsyncTask<Void, Void, ArrayList<String[]>> {

        @Override
        protected ArrayList<String[]> doInBackground(Void... params) {
            if (isGenre) {
                return MediaPlayerService.getMp3DatabaseData().getColumnSongArrayList(genre, "Genre");
            }
            return MediaPlayerService.getMp3DatabaseData().getSongArrayList();
        }

        @Override
        protected void onPostExecute(ArrayList<String[]> result) {
            log.info("onPostExecute(..)");
            songArray.addAll(result);
            songAdapter.notifyDataSetChanged();
        }
    }
}
