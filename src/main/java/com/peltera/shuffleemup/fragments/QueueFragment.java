package com.peltera.shuffleemup.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.activities.MainActivity;
import com.peltera.shuffleemup.adapters.QueueAdapter;
import com.peltera.shuffleemup.data.Mp3s;
import com.peltera.shuffleemup.services.MediaPlayerService;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class QueueFragment extends Fragment
{
    private View rootview;
    private static final Logger log = Logger.getLogger(QueueFragment.class.getSimpleName());
    private ListView queueFragment_listView;
    private ArrayList<String[]> queueArray;
    /**
     * Static, and shared through getQueueAdapter. It is null until the first view is created and
     * is replaced by each later one.
     */
    private static QueueAdapter queueAdapter;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        super.onActivityCreated(savedInstanceState);
        rootview = inflater.inflate(R.layout.fragment_queue, container, false);

        // The queue and played lists are recorded before the queue array is read below, so the
        // list shows the current state.
        MediaPlayerService.recordPlayList(false); // updates the queue list
        MediaPlayerService.recordPreviouslyPlayed(); // updates the played list

        // the queue is only shown once a previously played list has been
        // recorded, otherwise the list stays empty
        if (MediaPlayerService.getSharedPrefs().getString("previouslyPlayedString", null) != null)
        {
            queueArray = MediaPlayerService.getMp3DatabaseData().getPlaylistArrayList();
        }
        else
        {
            queueArray = new ArrayList<>();
        }
        queueAdapter = new QueueAdapter(getActivity(), queueArray);

        queueFragment_listView = (ListView) rootview.findViewById(R.id.queueFragment_listView);
        queueFragment_listView.setAdapter(queueAdapter);
        queueFragment_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {

                // Unlike the playlist screen, the song id here is taken from element 4 of the row
                // and must be numeric.
                Mp3s mp3 = MediaPlayerService.getMp3DatabaseData().getMp3(Long.valueOf(queueAdapter.getItem(position)[4]));

                // sends the selected song/cover to the NowPlayingFragement
                Activity parentActivity = getActivity();
                // The host activity must implement PlayQueueListener, or this cast throws
                // ClassCastException.
                PlayQueueListener listener = (PlayQueueListener) parentActivity;
                listener.onQueueSelectedSong(mp3);

                // Remove from Queue
                removeFromPlaylist(mp3);

                // switches to the NowPlayingFragment
                MainActivity.getMyFragmentManager().beginTransaction().replace(R.id.container, MainActivity.getNowPlayingFragment()).commit();

                // Sets the title to NowPlaying
                MainActivity.setToolbarTitle(MainActivity.getContext().getString(R.string.side_menu_now_playing));
            }

        });
        return rootview;
    }

    /**
     * Updates the MediaPlayer Service queue array when a song is selected from
     * the queue fragment listview
     * 
     * @param mp3 the song to remove from the queue
     */

    private void removeFromPlaylist(Mp3s mp3)
    {
        // Each entry whose id matches is removed, and the queue is re-recorded after each removal.
        // The index steps back after a removal, so the entry moved into its place is checked too.
        for (int i = 0; i < MediaPlayerService.getPlayList().size(); i++)
        {
            log.info("remove: " + mp3.getId() + " - From: " + MediaPlayerService.getPlayList().get(i).getId());
            if (mp3.getId() == MediaPlayerService.getPlayList().get(i).getId())
            {
                MediaPlayerService.getPlayList().remove(i);
                MediaPlayerService.recordPlayList(false);
                i--;
            }
        }
    }

    public interface PlayQueueListener
    {
        public void onQueueSelectedSong(Mp3s mp3);
    }

    public static QueueAdapter getQueueAdapter()
    {
        // Returns null if no queue view has been created yet.
        log.info("getQueueAdapter()");
        return queueAdapter;
    }

    @Override
    public void onResume()
    {
        MediaPlayerService.setQueueFragmentActive(true);
        MainActivity.setNav();
        super.onResume();
    }

    @Override
    public void onPause()
    {
        MediaPlayerService.setQueueFragmentActive(false);
        super.onPause();
    }
}
