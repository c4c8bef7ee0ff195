/*
 * Lists albums, either the whole collection or one artist's when the "isArtist" argument is true,
 * with a count below the list. loadAlbumArrayTask queries MediaPlayerService's database and adds
 * rows one at a time to albumArray, which backs the adapter. albumsLoaded goes true once the load
 * ends, and only then is the list saved with the instance state and reused after recreation. A row
 * tap hands the row's artist and album to the host's AlbumListener.
 */
package com.peltera.shuffleemup.fragments;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.activities.MainActivity;
import com.peltera.shuffleemup.adapters.AlbumAdapter;
import com.peltera.shuffleemup.services.MediaPlayerService;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class AlbumListFragment extends Fragment {

    private static final Logger log = Logger.getLogger(AlbumListFragment.class.getSimpleName());

    private View rootview;
    private TextView albumTotal;
    private ArrayList<String[]> albumArray;
    /**
     * True once albumArray holds every album: only a full list is saved with the state.
     */
    private boolean albumsLoaded;
    private AlbumAdapter albumAdapter;
    private ListView albumFragment_listView;
    private boolean isArtist;
    private String artist;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.info("onCreateView(...)");
        super.onActivityCreated(savedInstanceState);
        rootview = inflater.inflate(R.layout.fragment_album_list, container, false);

        Bundle bundle = getArguments();
        isArtist = bundle.getBoolean("isArtist");
        if (isArtist) {
            // "artist" is read only in artist mode; otherwise it stays null and the all-albums
            // query is used.
            artist = bundle.getString("artist");
        }
        if (savedInstanceState != null) {
            // Unchecked cast back to what onSaveInstanceState stored; it is null when no list was
            // saved.
            albumArray = (ArrayList<String[]>)savedInstanceState.getSerializable("albumArray");
            // A restored list is complete, since only finished lists are saved.
            albumsLoaded = albumArray != null;
        }
        // A refresh request from MainActivity forces a reload even over a restored list, and the
        // flag is reset at once so later views reuse their data.
        if (albumArray == null || MainActivity.isRefreshAlbums() == true) {
            albumArray = new ArrayList<>();
            albumsLoaded = false;
            new loadAlbumArrayTask().execute();
            MainActivity.setRefreshAlbums(false);
        }
        albumTotal = (TextView)rootview.findViewById(R.id.albums_total_textView);
        albumAdapter = new AlbumAdapter(getActivity(), albumArray);
        albumFragment_listView = (ListView)rootview.findViewById(R.id.album_listView);
        albumFragment_listView.setAdapter(albumAdapter);
        albumFragment_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AlbumListener listener = (AlbumListener) getActivity();
                // Row index 1 is passed as the artist and index 2 as the album, in the interface's
                // order.
                listener.onAlbumSelected(albumAdapter.getItem(position)[1], albumAdapter.getItem(position)[2]);
            }
        });
        // A list already loaded, even an empty one, gets its total now. Otherwise onPostExecute
        // shows it once loading ends.
        if (albumsLoaded) {
            displayAlbumTotal();
        }
        return rootview;
    }
    private class loadAlbumArrayTask extends AsyncTask<Void, String[], Void> {

        @Override
        protected Void doInBackground(Void... params) {

            ArrayList<String[]> tempArrayList;
            // isArtist picks between the whole collection and one artist's albums.
            if (isArtist == false) {
                tempArrayList = MediaPlayerService.getMp3DatabaseData().getAllAlbumsArray();
            } else {
                tempArrayList = MediaPlayerService.getMp3DatabaseData().getAllArtistAlbumsArray(artist);
            }
            for(int i=0; i<tempArrayList.size(); i++) {
                publishProgress(tempArrayList.get(i));
            }
            return null;
        }
        @Override
        protected void onProgressUpdate(String[]... values) {

            // Runs on the UI thread, so the list and its adapter change only there.
            albumArray.add(values[0]);
            albumAdapter.notifyDataSetChanged();

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            log.info("onPostExecute(..)");
            // Set before the total is shown, so any save from now on keeps the finished list.
            albumsLoaded = true;
            displayAlbumTotal();
        }


    }
    private void displayAlbumTotal() {
        // Only counts above one use the plural string: 3 gives "3" plus albums_in_collection,
        // while 1 and 0 use album_in_collection.
        if (albumArray.size() > 1) {
            albumTotal.setText(albumArray.size() + " " + MediaPlayerService.getContext().getResources().getString(R.string.albums_in_collection));
        } else {
            albumTotal.setText(albumArray.size() + " " + MediaPlayerService.getContext().getResources().getString(R.string.album_in_collection));
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Works because ArrayList and String[] are both Serializable. A list still loading is not
        // saved, so the recreated view loads it again.
        if (albumsLoaded) {
            outState.putSerializable("albumArray", albumArray);
        }
    }
    @Override
    public void onResume() {
        MediaPlayerService.setAlbumListFragmentActive(true);
        if (isArtist) {
            MainActivity.setToolbarTitle(artist);
        } else {
            // The toolbar title is the artist only in artist mode; otherwise setNav sets up the
            // navigation.
            MainActivity.setNav();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        MediaPlayerService.setAlbumListFragmentActive(false);
        super.onPause();
    }
    /**
     * The host activity implements this to open the chosen album.
     */
    public interface AlbumListener {
        void onAlbumSelected(String artist, String album);
    }

}
