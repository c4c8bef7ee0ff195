package com.peltera.shuffleemup.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.activities.MainActivity;
import com.peltera.shuffleemup.adapters.SearchAlbumAdapter;
import com.peltera.shuffleemup.adapters.SearchArtistAdapter;
import com.peltera.shuffleemup.adapters.SearchSongAdapter;
import com.peltera.shuffleemup.data.Mp3s;
import com.peltera.shuffleemup.services.MediaPlayerService;
import com.peltera.shuffleemup.utilities.Log4jExceptionHandler;

import org.apache.log4j.Logger;

/**
 * Shows the songs, albums and artists matching the stored "searchString". Rows are Search table
 * rows: [Type, SearchValue, Artist, Album, Year, Tracks, Albums, Length, Art, SongID].
 */
public class SearchFragment extends Fragment {

    private static final Logger log = Logger.getLogger(SearchFragment.class.getSimpleName());

    private View rootview;
    private SearchSongAdapter songAdapter;
    private SearchAlbumAdapter albumAdapter;
    private SearchArtistAdapter artistAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Thread.setDefaultUncaughtExceptionHandler(new Log4jExceptionHandler(MainActivity.getContext()));
        log.info("onCreateView(...)");
        super.onActivityCreated(savedInstanceState);
        rootview = inflater.inflate(R.layout.fragment_search, container, false);

        String query = MediaPlayerService.getSharedPrefs().getString("searchString", "");
        songAdapter = new SearchSongAdapter(getActivity(),
                MediaPlayerService.getMp3DatabaseData().getSearchableQeuerySongTypeArray(query, "Song"));
        albumAdapter = new SearchAlbumAdapter(getActivity(),
                MediaPlayerService.getMp3DatabaseData().getSearchableQeueryTypeArray(query, "Album"));
        artistAdapter = new SearchArtistAdapter(getActivity(),
                MediaPlayerService.getMp3DatabaseData().getSearchableQeueryTypeArray(query, "Artist"));

        ListView songListView = (ListView) rootview.findViewById(R.id.searchSongs_listView);
        songListView.setAdapter(songAdapter);
        songListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Mp3s mp3 = MediaPlayerService.getMp3DatabaseData().getMp3(Long.valueOf(songAdapter.getItem(position)[9]));
                SongFragment.PlaySongListener listener = (SongFragment.PlaySongListener) getActivity();
                listener.onSongSelectedSong(mp3);
            }
        });

        ListView albumListView = (ListView) rootview.findViewById(R.id.searchAlbums_listView);
        albumListView.setAdapter(albumAdapter);
        albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AlbumListFragment.AlbumListener listener = (AlbumListFragment.AlbumListener) getActivity();
                listener.onAlbumSelected(albumAdapter.getItem(position)[2], albumAdapter.getItem(position)[3]);
            }
        });

        ListView artistListView = (ListView) rootview.findViewById(R.id.searchArtists_listView);
        artistListView.setAdapter(artistAdapter);
        artistListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArtistListFragment.ArtistListener listener = (ArtistListFragment.ArtistListener) getActivity();
                listener.onArtistSelected(artistAdapter.getItem(position)[2]);
            }
        });
        return rootview;
    }

    @Override
    public void onResume() {
        MediaPlayerService.setSearchFragmentActive(true);
        MainActivity.setNav();
        super.onResume();
    }

    @Override
    public void onPause() {
        MediaPlayerService.setSearchFragmentActive(false);
        super.onPause();
    }
}
