/*
 * Lists every artist in the collection with a count, and keeps the scroll position across
 * recreation. The artist list, its adapter and the total label are static, so a list loaded once
 * is reused by later instances until MainActivity requests a refresh. loadArtistArrayTask adds
 * database rows one at a time on the UI thread and shows the total when done. onSaveInstanceState
 * stores the ListView state plus the first visible row and its pixel offset, and onCreateView
 * restores them. A row tap hands the row's index 1 value to the host's ArtistListener.
 */
package com.peltera.shuffleemup.fragments;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.activities.MainActivity;
import com.peltera.shuffleemup.adapters.ArtistMainAdapter;
import com.peltera.shuffleemup.services.MediaPlayerService;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ArtistListFragment extends Fragment {

    private static final Logger log = Logger.getLogger(ArtistListFragment.class.getSimpleName());
    private View rootview;
    /**
     * Static and replaced by each new view, so a load still running writes the total into the
     * newest view's label.
     */
    private static TextView artistTotal;
    /**
     * Static, so the list survives recreating the fragment. It is loaded when null or when a
     * refresh is requested; otherwise a list filled by an earlier instance is reused as is.
     */
    private static ArrayList<String[]> artistArray;
    /**
     * Also static and rebuilt over the same static list by each view, so the load task always
     * notifies the latest adapter.
     */
    private static ArtistMainAdapter artistAdapter;
    private ListView artistFragment_listView;

    private Parcelable listviewState;
    /**
     * First visible row and its top offset in pixels, as used by setSelectionFromTop.
     */
    private int mListPosition = 0;
    private int mItemPosition = 0;
    private static final String LIST_POSITION_KEY = "listPosition";
    private static final String ITEM_POSITION_KEY = "itemPosition";

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.info("onCreateView(...)");
        super.onActivityCreated(savedInstanceState);
        rootview = inflater.inflate(R.layout.fragment_artist_list, container, false);

        artistTotal = (TextView)rootview.findViewById(R.id.artist_total_textView);

        if (savedInstanceState != null) {
            // When the keys are missing, getParcelable gives null and getInt gives 0.
            listviewState = savedInstanceState.getParcelable("listviewState");
            mListPosition = savedInstanceState.getInt(LIST_POSITION_KEY);
            mItemPosition = savedInstanceState.getInt(ITEM_POSITION_KEY);
            log.info("restoring state: " + listviewState);
        }
        // New instances reuse the already loaded list unless MainActivity asks for a refresh.
        if (artistArray == null || MainActivity.isRefreshArtists()) {
            log.info("Reloading artistArray");
            // The new list is created before the adapter below, so the adapter wraps the list the
            // task fills.
            artistArray = new ArrayList<>();
            new loadArtistArrayTask().execute();
            MainActivity.setRefreshArtists(false);
        }
        artistAdapter = new ArtistMainAdapter(getActivity(), artistArray);
        artistFragment_listView = (ListView)rootview.findViewById(R.id.artist_listView);
        artistFragment_listView.setAdapter(artistAdapter);
        artistFragment_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArtistListener listener = (ArtistListener) getActivity();
                listener.onArtistSelected(artistAdapter.getItem(position)[1]);
            }
        });

        // A reused list gets its total at once; on a fresh load onPostExecute shows it, even for
        // zero artists.
        if (artistArray.size() > 0) {
            displayArtistTotal();
        }
        if (listviewState != null) {
            log.info("actually restoring state");
            artistFragment_listView.onRestoreInstanceState(listviewState);
            // Puts the saved row back at its saved offset; position 12 with top -30 shows row 12
            // scrolled thirty pixels above the list's top edge.
            artistFragment_listView.setSelectionFromTop(mListPosition, mItemPosition);
        }
        return rootview;
    }


    private class loadArtistArrayTask extends AsyncTask<Void, String[], Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // Rows arrive in the order the database query returns them.
            ArrayList<String[]> tempArrayList = MediaPlayerService.getMp3DatabaseData().getAllArtistsArray();
            for(int i=0; i<tempArrayList.size(); i++) {
                publishProgress(tempArrayList.get(i));
            }
            return null;
        }
        @Override
        protected void onProgressUpdate(String[]... values) {

            // Appends to the static list on the UI thread, so later instances see the rows too.
            artistArray.add(values[0]);
            artistAdapter.notifyDataSetChanged();

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            log.info("onPostExecute(..)");
            displayArtistTotal();
        }
    }

    private void displayArtistTotal() {
        // Only counts above one use the plural string; 1 and 0 use artist_in_collection.
        if (artistArray.size() > 1) {
            artistTotal.setText(artistArray.size() + " " + MediaPlayerService.getContext().getResources().getString(R.string.artists_in_collection));
        } else {
            artistTotal.setText(artistArray.size() + " " + MediaPlayerService.getContext().getResources().getString(R.string.artist_in_collection));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        log.info("onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Reads the current ListView, so it relies on onCreateView having created the view.
        listviewState = artistFragment_listView.onSaveInstanceState();
        outState.putParcelable("listviewState", listviewState);
        mListPosition = artistFragment_listView.getFirstVisiblePosition();
        outState.putInt(LIST_POSITION_KEY, mListPosition);
        // Child 0 is the first visible row's view; when the list has no children it is null and
        // the offset is saved as 0.
        View itemView = artistFragment_listView.getChildAt(0);
        mItemPosition = (itemView == null ? 0 : itemView.getTop());
        outState.putInt(ITEM_POSITION_KEY, mItemPosition);
    }
    @Override
    public void onResume() {
        log.info("onResume()");
        // The flag stays true only between onResume and onPause, and setNav resets the navigation
        // for the all-artists view.
        MediaPlayerService.setArtistListFragmentActive(true);
        MainActivity.setNav();
        super.onResume();
    }
    @Override
    public void onPause() {
        log.info("onPause()");
        MediaPlayerService.setArtistListFragmentActive(false);
        super.onPause();
    }
    /**
     * The host activity implements this to open the chosen artist.
     */
    public interface ArtistListener {
        void onArtistSelected(String artist);
    }
}
