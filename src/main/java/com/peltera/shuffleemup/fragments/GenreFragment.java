/*
 * Fills a genre list from MediaPlayerService's database on an AsyncTask, streaming each row to the
 * adapter as it arrives and showing a singular or plural count once the load ends. onCreateView
 * starts a load when no finished list exists or MainActivity asks for a refresh, and it clears
 * that refresh flag at once. Tapping a row passes the row's first column to the host, which must
 * implement GenreListener. Visibility is reported to MediaPlayerService in onResume and onPause.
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
import android.widget.TextView;

import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.activities.MainActivity;
import com.peltera.shuffleemup.adapters.GenreAdapter;
import com.peltera.shuffleemup.services.MediaPlayerService;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Shows genres from the database. The list is static, so a recreated fragment reuses the loaded
 * rows instead of querying again. The adapter and total view belong to each fragment's view, so
 * no view outlives its activity.
 */
public class GenreFragment extends Fragment {

    private static final Logger log = Logger.getLogger(GenreFragment.class.getSimpleName());

    private TextView genreTotal;
    /**
     * Each adapter wraps this same list object, so rows the task adds show up once
     * notifyDataSetChanged is called.
     */
    private static ArrayList<String[]> genreArray;
    /**
     * True once the load that fills genreArray has ended. A list still loading is loaded again by
     * a recreated fragment, whose adapter the earlier load does not know.
     */
    private static boolean genresLoaded;
    private GenreAdapter genreAdapter;

    public interface GenreListener {

        public void onGenreSelected(String genre);
    }

    private ListView genreFragment_listView;
    private View rootview;

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        rootview = inflater
                .inflate(R.layout.fragment_genre, container, false);

        genreTotal = (TextView) rootview
                .findViewById(R.id.genres_total_textView);

        // Example: a fragment recreated during a load sees genresLoaded false, swaps in a new list
        // and starts a new task, and the older task's identity check then drops its rows.
        if (genreArray == null || !genresLoaded || MainActivity.isRefreshGenres()) {
            // The new list must be assigned before the task is built, because the task captures
            // genreArray when it is constructed.
            genreArray = new ArrayList<>();
            genresLoaded = false;
            new loadGenreArrayTask().execute();
            MainActivity.setRefreshGenres(false);
        }

        genreAdapter = new GenreAdapter(getActivity(), genreArray);

        genreFragment_listView = (ListView) rootview
                .findViewById(R.id.genreFragment_listView);
        genreFragment_listView.setAdapter(genreAdapter);
        genreFragment_listView.setFastScrollEnabled(true);
        genreFragment_listView.setFastScrollAlwaysVisible(false);
        genreFragment_listView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {

                        Activity parentActivity = getActivity();
                        GenreListener listener = (GenreListener) parentActivity;
                        // Column 0 of the row is the value handed to the host.
                        listener.onGenreSelected(genreAdapter
                                .getItem(position)[0]);
                    }
                });

        // When loaded rows are reused the count is shown here; after a fresh load onPostExecute
        // shows it instead.
        if (genreArray.size() > 0) {
            displayGenreTotal();
        }

        return rootview;
    }

    private void displayGenreTotal() {

        // Only counts above 1 get the plural string; 0 or 1 use the singular, e.g. 1 gives "1 "
        // followed by genre_in_collection.
        if (genreArray.size() > 1) {
            genreTotal.setText(genreArray.size()
                    + " "
                    + MediaPlayerService.getContext().getResources()
                            .getString(R.string.genres_in_collection));
        } else {
            genreTotal.setText(genreArray.size()
                    + " "
                    + MediaPlayerService.getContext().getResources()
                            .getString(R.string.genre_in_collection));
        }
    }

    @Override
    public void onResume() {
        MediaPlayerService.setGenreFragmentActive(true);
        MainActivity.setNav();
        super.onResume();
    }

    @Override
    public void onPause() {
        MediaPlayerService.setGenreFragmentActive(false);
        super.onPause();
    }

    private class loadGenreArrayTask extends AsyncTask<Void, String[], Void> {
        /**
         * The list this load fills. Once a later load has replaced it, this one adds nothing.
         */
        private final ArrayList<String[]> loadingGenreArray = genreArray;

        @Override
        protected Void doInBackground(Void... arg0) {

            log.info("doInBackground(...)");
            ArrayList<String[]> tempArrayList = MediaPlayerService
                    .getMp3DatabaseData().getGenreArrayList();
            for (int i = 0; i < tempArrayList.size(); i++) {
                // Each row is published on its own so that adding it to the list happens in
                // onProgressUpdate on the UI thread, not on the worker thread.
                publishProgress(new String[][] { tempArrayList.get(i) });
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String[]... newGenreArray) {
            if (loadingGenreArray == genreArray) {
                genreArray.add(newGenreArray[0]);
                // genreAdapter is the field of the fragment that started this task, whose adapter
                // wraps the list checked above.
                genreAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            log.info("onPostExecute(..)");
            if (loadingGenreArray == genreArray) {
                genresLoaded = true;
                displayGenreTotal();
            }
        }
    }

}
