/*
 * Shows the popup menu for a song inside a playlist view and acts on the song id given at
 * construction. The actions are play next, add to queue, or add to another playlist chosen from a
 * dialog. The first two hand the id to MainActivity, switch album mode off and show a toast. The
 * third lists every playlist from the service's database and adds the song to the tapped one.
 */
package com.peltera.shuffleemup.listeners;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.Toast;

import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.activities.MainActivity;
import com.peltera.shuffleemup.adapters.PopupPlaylistAdapter;
import com.peltera.shuffleemup.services.MediaPlayerService;
import com.nhaarman.listviewanimations.ArrayAdapter;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class PlaylistSongPopupMenuListener implements OnClickListener {

	private static final Logger log = Logger.getLogger(PlaylistSongPopupMenuListener.class.getSimpleName());
	private ArrayAdapter adapter;
	/**
	 * Song id fixed at construction and used by every menu action.
	 */
	private long mp3Id;
	private ArrayList<String[]> listToUpdate;
	/**
	 * Playlist rows backing the pick-a-playlist dialog. It is a field so the row listener indexes
	 * the same list the dialog adapter was built from. It is replaced each time the dialog opens.
	 */
	private ArrayList<String[]> tempPlayistsArray;

	public PlaylistSongPopupMenuListener(long mp3Id, ArrayAdapter adapter, ArrayList<String[]> listToUpdate) {

		this.mp3Id = mp3Id;
		this.adapter = adapter;
		this.listToUpdate = listToUpdate;
	}

	@Override
	public void onClick(View v) 	{

		PopupMenu popup = new PopupMenu(v.getContext(), v);
		MenuInflater inflater = popup.getMenuInflater();
		// A fresh popup and listener are built on every click of the view.
		inflater.inflate(R.menu.playlist_song_popup_menu, popup.getMenu());

		popup.setOnMenuItemClickListener(new OnMenuItemClickListener() 	{

			public boolean onMenuItemClick(MenuItem menuItem) 
			{

				switch (menuItem.getItemId()) 
				{

				case R.id.playlist_song_popup_play_next:

					MainActivity.playNext(mp3Id);
					MediaPlayerService.turnOffAlbumMode();
					Toast.makeText(MainActivity.getContext(), R.string.song_added_to_queue,
							Toast.LENGTH_SHORT).show();
					break;

				case R.id.playlist_song_popup_addToQueue:

					MainActivity.addToQueue(mp3Id);
					MediaPlayerService.turnOffAlbumMode();
					Toast.makeText(MainActivity.getContext(), R.string.song_added_to_queue,
							Toast.LENGTH_SHORT).show();
					break;

				case R.id.playlist_song_popup_addToPlaylist:

					tempPlayistsArray = MediaPlayerService.getMp3DatabaseData().getAllPlaylistsArray();
					tempPlayistsArray = MediaPlayerService.getMp3DatabaseData().getAllPlaylistsArray();

					// custom dialog
					final Dialog myDialog = new Dialog(v.getContext(), R.style.AlertDialogDarkTheme);
					LayoutInflater layoutInflater = (LayoutInflater) MainActivity.getContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
					View convertView = layoutInflater.inflate(R.layout.popup_playlist_listview_layout, null);

					myDialog.setContentView(convertView);
					myDialog.setTitle(R.string.select_playlist);

					ListView popup_playlist_listview = (ListView) convertView.findViewById(R.id.popup_playlist_listview);

					PopupPlaylistAdapter popupPlaylistAdapter = new PopupPlaylistAdapter(MainActivity.getContext(),
							tempPlayistsArray);
					popup_playlist_listview.setAdapter(popupPlaylistAdapter);

					myDialog.show();

					popup_playlist_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

							// The dialog is closed before the song is added and the toast shown.
							// Position indexes the same tempPlayistsArray the dialog shows; for
							// example, the first row gives position 0 and uses get(0)[2] with
							// mp3Id.
							myDialog.dismiss();

							MainActivity.addSongToPlaylists(tempPlayistsArray.get(position)[2], mp3Id);

							Toast.makeText(MainActivity.getContext(), R.string.added_to_playlist,
									Toast.LENGTH_SHORT).show();
						}
					});
					break;
				}
				// Returning true marks the click as handled for every item, including ids the
				// switch does not match.
				return true;
			}
		});

		popup.show();
	}
}
