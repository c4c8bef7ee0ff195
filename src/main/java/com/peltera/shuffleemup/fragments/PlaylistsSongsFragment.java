/*
 * Shows the songs of one playlist file, lets the user play it or queue it, open a song, drag to
 * reorder and swipe to remove, writing each change back to the file. An AsyncTask parses the file
 * off the main thread and appends each row to songsArray on the main thread, and that list backs
 * the adapter. saveList rewrites the file from the rows in their current order, but only after the
 * task has finished. Resume and pause switch a flag in MediaPlayerService while the screen is
 * shown.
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
import com.peltera.shuffleemup.adapters.PlaylistsSongsAdapter;
import com.peltera.shuffleemup.data.Mp3s;
import com.peltera.shuffleemup.listeners.HapticListner;
import com.peltera.shuffleemup.services.MediaPlayerService;
import com.peltera.shuffleemup.utilities.CreateM3U;
import com.peltera.shuffleemup.utilities.ParsePlaylist;
import com.peltera.shuffleemup.utilities.SwipeDismissListViewTouchListener;
import com.peltera.shuffleemup.utilities.fab.FloatingActionButton;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.OnItemMovedListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class PlaylistsSongsFragment extends Fragment
{
    private View rootview;
    private static final Logger log = Logger.getLogger(PlaylistsSongsFragment.class.getSimpleName());
    /**
     * Static, so it holds the adapter from the most recent onCreateView, and the loading task
     * notifies that adapter.
     */
    private static PlaylistsSongsAdapter playlistsSongsAdapter;
    private FloatingActionButton fabButton;

    private DynamicListView playlists_songs_listView;
    /**
     * The playlist file path: it is opened for parsing, passed to CreateM3U as the save target and
     * used as the lookup key for the database.
     */
    private String playlistString;

    /**
     * Each row is a String array: element 0 is parsed as the song id, and element 4 is the value
     * written back to the playlist file.
     */
    private ArrayList<String[]> songsArray;
    /**
     * True once the task has put every song of the playlist into songsArray.
     */
    private boolean songsLoaded = false;
    private boolean longPress = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        super.onActivityCreated(savedInstanceState);
        rootview = inflater.inflate(R.layout.fragment_playlists_songs, container, false);

        // receives the playlist that was clicked on in the PlaylistFragment
        playlistString = this.getArguments().getString("playlist");

        // Creates the song array from the selected playlist
        if (songsArray == null)
        {
            songsArray = new ArrayList<>();
            // Progress updates are posted to the main thread, so they run only after this method
            // returns and the adapter below is set.
            new loadPlaylistSongsArrayTask().execute();
        }

        fabButton = (FloatingActionButton) rootview.findViewById(R.id.playlists_fab);
        fabButton.setHapticFeedbackEnabled(true);
        fabButton.setOnTouchListener(new HapticListner());
        fabButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Saving first writes any pending reorder to the file before the service is asked
                // to play the playlist.
                saveList();
                // tells the media player to play the selected playlist
                MediaPlayerService.playPlaylists(MediaPlayerService.getMp3DatabaseData().getOnePlaylistsArray(playlistString).get(0));
            }
        });

        fabButton.setOnLongClickListener(new View.OnLongClickListener()
        {

            @Override
            public boolean onLongClick(View v)
            {
                saveList();
                // tells the media player to add the selected playlist to the queue
                MediaPlayerService.addPlaylistToQueue(MediaPlayerService.getMp3DatabaseData().getOnePlaylistsArray(playlistString).get(0));
                return true;
            }
        });

        playlistsSongsAdapter = new PlaylistsSongsAdapter(getActivity(), songsArray);

        playlists_songs_listView = (DynamicListView) rootview.findViewById(R.id.playlistsSongsFragment_listView);
        playlists_songs_listView.setAdapter(playlistsSongsAdapter);

        // starts playback of selected song in playlist
        playlists_songs_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
            {

                // Long.valueOf throws NumberFormatException if element 0 of the row is not a
                // number.
                Mp3s mp3 = MediaPlayerService.getMp3DatabaseData().getMp3(Long.valueOf(playlistsSongsAdapter.getItem(position)[0]));

                // sends the selected song/cover to the NowPlayingFragement
                Activity parentActivity = getActivity();
                // The cast throws ClassCastException if the hosting activity does not implement
                // SongFragment.PlaySongListener.
                SongFragment.PlaySongListener listener = (SongFragment.PlaySongListener) parentActivity;
                listener.onSongSelectedSong(mp3);

                // switches to the now Playling Fragment
                MainActivity.getMyFragmentManager().beginTransaction().replace(R.id.container, MainActivity.getNowPlayingFragment()).commit();

                // Sets the title to NowPlaying
                MainActivity.setToolbarTitle(MainActivity.getContext().getString(R.string.side_menu_now_playing));
            }

        });

        // Long click starts dragging the item to reorder the playlist
        playlists_songs_listView.setLongClickable(true);
        playlists_songs_listView.enableDragAndDrop();
        playlists_songs_listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                playlists_songs_listView.startDragging(position);
                // The refresh flag is set as soon as a drag starts, even if the item is then
                // dropped where it was.
                MainActivity.setRefreshPlaylists(true);
                return true;
            }
        });

        playlists_songs_listView.setOnItemMovedListener(new OnItemMovedListener()
        {

            @Override
            public void onItemMoved(int originalPosition, int newPosition)
            {
                log.info("Item Moved");
                // If loading has not finished, saveList returns without writing.
                saveList();
            }
        });

        // Implementation of swipe to dismiss
        SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(playlists_songs_listView, new SwipeDismissListViewTouchListener.DismissCallbacks()
        {

            @Override
            public boolean canDismiss(int position)
            {
                return true;
            }

            @Override
            public void onDismiss(ListView listView, int[] reverseSortedPositions)
            {

                log.info("playlist: " + playlistString);
                // Positions arrive highest first, so removing one from the adapter does not shift
                // the lower positions still to be handled.
                for (int position : reverseSortedPositions)
                {
                    // For rows A, B and C with position 1 dismissed, the file is saved as A and C
                    // (element 4 of each row) before B leaves the adapter.
                    ArrayList<String> tempList = new ArrayList<>();

                    for (int i = 0; i < songsArray.size(); i++)
                    {
                        if (i != position)
                        {
                            tempList.add(songsArray.get(i)[4]);
                        }
                    }
                    CreateM3U.savePlaylist(playlistString, tempList);

                    log.info("deleting song");
                    playlistsSongsAdapter.remove(playlistsSongsAdapter.getItem(position));
                    playlistsSongsAdapter.notifyDataSetChanged();
                    MainActivity.setRefreshPlaylists(true);

                }
            }
        });

        playlists_songs_listView.setOnTouchListener(touchListener);
        // Setting this scroll listener is required to ensure that during
        // ListView scrolling,
        // we don't look for swipes.
        playlists_songs_listView.setOnScrollListener(touchListener.makeScrollListener());

        return rootview;
    }

    @Override
    public void onResume()
    {
        // The flag stays true from here until onPause clears it.
        MediaPlayerService.setPlaylistsSongsFragmentActive(true);
        MainActivity.setNav();
        super.onResume();
    }

    @Override
    public void onPause()
    {
        MediaPlayerService.setPlaylistsSongsFragmentActive(false);
        super.onPause();
    }

    /**
     * Writes element 4 of each row in the current songsArray order. An empty list writes an empty
     * playlist. While the songs are still loading nothing is written, as the file still holds them
     * all. It always returns true.
     */
    private boolean saveList()
    {
        // The check stops a save from writing only the part of the playlist loaded so far.
        if (!songsLoaded)
        {
            return true;
        }
        ArrayList<String> tempList = new ArrayList<>();
        for (int i = 0; i < songsArray.size(); i++)
        {
            tempList.add(songsArray.get(i)[4]);
        }
        log.info("PlaylistString:" + playlistString);
        log.info("Array: " + Arrays.deepToString(tempList.toArray()));
        CreateM3U.savePlaylist(playlistString, tempList);
        log.info("saving new order");
        return true;
    }

    /**
     * Loads the songs of the selected playlist into the list view's array in
     * the background.
     */

    private class loadPlaylistSongsArrayTask extends AsyncTask<Void, String[], Void>
    {

        @Override
        protected Void doInBackground(Void... params)
        {
            ParsePlaylist playlist;
            // The file is parsed here on the background thread, so no song rows are touched on the
            // main thread in this step.
            playlist = new ParsePlaylist(new File(playlistString));
            for (int i = 0; i < playlist.getAllSongs().size(); i++)
            {
                // Each row goes through publishProgress, so songsArray is changed only on the main
                // thread.
                publishProgress(playlist.getAllSongs().get(i));
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String[]... values)
        {

            songsArray.add(values[0]);

            // The list view redraws after each row, so songs appear one by one while the file is
            // read.
            playlistsSongsAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // From this point on, saves write the whole list.
            songsLoaded = true;
        }
    }
}
