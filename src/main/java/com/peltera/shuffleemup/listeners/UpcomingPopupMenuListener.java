/*
 * Shows the popup menu for a song in the upcoming list. Its one handled action adds the song id
 * given at construction to a playlist picked from a dialog. The dialog lists every playlist read
 * from the service's database. Tapping a row passes that row's element 2 and the id to
 * MainActivity and closes the dialog, with no toast.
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

import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.activities.MainActivity;
import com.peltera.shuffleemup.adapters.PopupPlaylistAdapter;
import com.peltera.shuffleemup.services.MediaPlayerService;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class UpcomingPopupMenuListener implements OnClickListener {

	private static final Logger log = Logger.getLogger(UpcomingPopupMenuListener.class.getSimpleName());
	/**
	 * Playlist rows shown in the dialog. It is a field so the row listener maps a tapped position
	 * back to the same row. It is replaced each time the dialog opens.
	 */
	private ArrayList<String[]> tempPlayistsArray;
	/**
	 * Song id fixed at construction; it is the only song this listener's menu acts on.
	 */
	private long mp3Id;

	public UpcomingPopupMenuListener(long mp3Id) {
		this.mp3Id = mp3Id;
	}

	@Override
	public void onClick(View v) 	{

		PopupMenu popup = new PopupMenu(v.getContext(), v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.upcoming_popup_menu, popup.getMenu());

		popup.setOnMenuItemClickListener(new OnMenuItemClickListener() 	{

			public boolean onMenuItemClick(MenuItem menuItem) 
			{

				switch (menuItem.getItemId()) 
				{

				case R.id.upcoming_popup_addToPlaylist:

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

							// The song is added before the dialog is dismissed. For example,
							// tapping the second row gives position 1 and sends get(1)[2] with
							// mp3Id.
							MainActivity.addSongToPlaylists(tempPlayistsArray.get(position)[2], mp3Id);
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
