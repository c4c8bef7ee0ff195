/*
 * Shows a per-song popup menu when the attached view is clicked and carries out the chosen action
 * for the song id given at construction. Play next and add to queue hand the id to MainActivity,
 * switch album mode off in MediaPlayerService and show a toast. Add to playlist opens a dialog
 * listing every playlist read from the service's database and adds the song to the row the user
 * taps.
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

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class MainPopupMenuListener implements OnClickListener {

	private static final Logger log = Logger.getLogger(MainPopupMenuListener.class.getSimpleName());
	/**
	 * Playlist rows read when the add-to-playlist dialog opens. It is kept as a field so the row
	 * click listener can map its position back to the same row. It is replaced each time the
	 * dialog opens.
	 */
	private ArrayList<String[]> tempPlayistsArray;
	/**
	 * Song id fixed at construction and used by every menu action.
	 */
	private long mp3Id;

	public MainPopupMenuListener(long mp3Id) {
		this.mp3Id = mp3Id;
	}

	@Override
	public void onClick(View v) 	{

		PopupMenu popup = new PopupMenu(v.getContext(), v);
		MenuInflater inflater = popup.getMenuInflater();
		// The menu and its listener are built fresh on every click of the view.
		inflater.inflate(R.menu.popup_menu, popup.getMenu());

		popup.setOnMenuItemClickListener(new OnMenuItemClickListener() 	{

			public boolean onMenuItemClick(MenuItem menuItem) 
			{

				switch (menuItem.getItemId()) 
				{

				case R.id.popup_play_next:

					MainActivity.playNext(mp3Id);
					MediaPlayerService.turnOffAlbumMode();
					Toast.makeText(MainActivity.getContext(), R.string.song_added_to_queue,
							Toast.LENGTH_SHORT).show();
					break;
				case R.id.popup_addToQueue:

					MainActivity.addToQueue(mp3Id);
					MediaPlayerService.turnOffAlbumMode();
					Toast.makeText(MainActivity.getContext(), R.string.song_added_to_queue,
							Toast.LENGTH_SHORT).show();
					break;

				case R.id.popup_addToPlaylist:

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

					// The row listener is attached after show(), which is enough because it can
					// only fire once the user taps a row.
					myDialog.show();

					popup_playlist_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

							// Element 2 of the tapped row is passed as the playlist argument. For
							// example, tapping the third row gives position 2 and sends
							// tempPlayistsArray.get(2)[2] together with mp3Id.
							MainActivity.addSongToPlaylists(tempPlayistsArray.get(position)[2], mp3Id);

							Toast.makeText(MainActivity.getContext(), R.string.added_to_playlist,
									Toast.LENGTH_SHORT).show();

							myDialog.dismiss();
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
