/*
 * Lists playlists from MediaPlayerService's database, loading them on an AsyncTask that streams
 * each row into the list behind the adapter. A tap passes the row's third column to the host,
 * which must implement PlaylistsListener; a long press queues the whole row with
 * MediaPlayerService and turns album mode off. A load runs when this instance has no list yet or
 * MainActivity flags a refresh, and the flag is cleared as soon as the load starts. Visibility is
 * reported to MediaPlayerService on resume and pause.
 */
package com.peltera.shuffleemup.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.activities.MainActivity;
import com.peltera.shuffleemup.adapters.PlaylistsAdapter;
import com.peltera.shuffleemup.services.MediaPlayerService;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class PlaylistsFragment extends Fragment {

    private static final Logger log = Logger.getLogger(PlaylistsFragment.class.getSimpleName());

    public interface PlaylistsListener {

        public void onPlaylistSelected(String path);
    }

    /**
     * Instance field, so when the same fragment instance rebuilds its view it keeps these rows and
     * the check below skips reloading.
     */
    private ArrayList<String[]> playlistsArray;
    /**
     * Static, so the loading task notifies whichever adapter was built most recently, even if it
     * belongs to a newer view.
     */
    private static PlaylistsAdapter playlistsAdapter;
    private ListView playlists_listView;

    private View rootview;

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        rootview = inflater
                .inflate(R.layout.fragment_playlists, container, false);

        if (playlistsArray == null || MainActivity.isRefreshPlaylists()) {
            log.info("Refreshing Data");
            playlistsArray = new ArrayList<>();
            new loadPlaylistsArrayTask().execute();
            MainActivity.setRefreshPlaylists(false);
        }

        // A new adapter is built for every view over the same list, so rows already loaded appear
        // without another query.
        playlistsAdapter = new PlaylistsAdapter(getActivity(), playlistsArray);

        playlists_listView = (ListView) rootview
                .findViewById(R.id.playlistsFragment_listView);
        playlists_listView.setAdapter(playlistsAdapter);
        playlists_listView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {

                        Activity parentActivity = getActivity();
                        PlaylistsListener listener = (PlaylistsListener) parentActivity;
                        // Column 2 of the row is what the host receives as the playlist path.
                        listener.onPlaylistSelected(playlistsAdapter
                                .getItem(position)[2]);
                    }
                });

        playlists_listView.setLongClickable(true);

        playlists_listView
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                                   int position, long id) {
                        MediaPlayerService.addPlaylistToQueue(playlistsAdapter
                                .getItem(position));
                        MediaPlayerService.turnOffAlbumMode();
                        // Returning true consumes the long press, so the same touch does not also
                        // fire the click listener.
                        return true;
                    }
                });

        return rootview;
    }

    @Override
    public void onResume() {
        MediaPlayerService.setPlaylistsFragmentActive(true);
        MainActivity.setNav();
        super.onResume();
    }

    @Override
    public void onPause() {
        MediaPlayerService.setPlaylistsFragmentActive(false);
        super.onPause();
    }

    private class loadPlaylistsArrayTask extends AsyncTask<Void, String[], Void> {
        @Override
        protected Void doInBackground(Void... arg0) {

            ArrayList<String[]> tempArrayList = MediaPlayerService
                    .getMp3DatabaseData().getAllPlaylistsArray();
            for (int i = 0; i < tempArrayList.size(); i++) {
                publishProgress(new String[][] { tempArrayList.get(i) });
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String[]... newPlaylistsArray) {
            // Runs on the UI thread, so the list behind the adapter changes only there.
            playlistsArray.add(newPlaylistsArray[0]);
            playlistsAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }
}
