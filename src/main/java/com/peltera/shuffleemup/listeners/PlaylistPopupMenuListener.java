/*
 * Shows a popup menu for one playlist row and carries out play, queue, rename,
 * append-to-another-playlist and delete actions on it. The constructor takes the playlist's row
 * array, the adapter showing the list and listToUpdate. Rename and delete edit that list and
 * notify the adapter so the screen follows the change. File work for appending runs in
 * AddPlaylistTask, and reloading after a rename runs in LoadPlaylistsArrayTask. The UI-thread
 * callbacks of both tasks update the list or adapter once the background step is done.
 */
package com.peltera.shuffleemup.listeners;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.Toast;

import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.activities.MainActivity;
import com.peltera.shuffleemup.adapters.PopupPlaylistAdapter;
import com.peltera.shuffleemup.services.MediaPlayerService;
import com.peltera.shuffleemup.utilities.CreateM3U;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class PlaylistPopupMenuListener implements OnClickListener {

	private static final Logger log = Logger.getLogger(PlaylistPopupMenuListener.class.getSimpleName());
	/**
	 * Row for this playlist. Element 0 is parsed as the database _id and compared with other rows'
	 * element 0. Element 2 is used as the playlist's file path by rename, delete and append.
	 */
	private String[] playlist;
	/**
	 * Raw ArrayAdapter. Rename and delete notify it after changing listToUpdate, and
	 * AddPlaylistTask refills it directly.
	 */
	private ArrayAdapter adapter;
	private ArrayList<String[]> listToUpdate;
	/**
	 * Rows shown in the pick-a-playlist dialog. It is a field so the row listener can look up the
	 * same list by position.
	 */
	private ArrayList<String[]> tempPlayistsArray;

	public PlaylistPopupMenuListener(String[] playlist, ArrayAdapter adapter, ArrayList<String[]> listToUpdate) {

		this.playlist = playlist;
		this.adapter = adapter;
		this.listToUpdate = listToUpdate;
	}

	@Override
	public void onClick(View v) 	{

		PopupMenu popup = new PopupMenu(v.getContext(), v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.playlist_popup_menu, popup.getMenu());

		popup.setOnMenuItemClickListener(new OnMenuItemClickListener() 	{

			public boolean onMenuItemClick(MenuItem menuItem) 
			{

				switch (menuItem.getItemId()) 
				{

				case R.id.playlist_popup_play:

					MediaPlayerService.playPlaylists(playlist);

					break;

				case R.id.playlist_popup_addToQueue:

					MediaPlayerService.addPlaylistToQueue(playlist);
					MediaPlayerService.turnOffAlbumMode();

					break;

				case R.id.playlist_popup_rename:

					AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
					LayoutInflater inflater = (LayoutInflater) MainActivity.getContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
					View convertView = inflater.inflate(R.layout.save_playlist_layout, null);

					builder.setTitle(R.string.rename_playlist);
					builder.setMessage(R.string.playlist_name);

					final EditText input = (EditText) convertView.findViewById(R.id.savePlaylist_editText);

					builder.setView(convertView);

					// This empty listener only makes the builder add a Save button. The real
					// handler is attached to the button after show().
					builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// placed here to prevent dialog
							// closing if user does not enter text
						}
					});

					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Do nothing.
						}
					});

					final AlertDialog alertDialog = builder.create();
					// getButton returns the button only once the dialog has been shown, so show()
					// must come before the Save handler is set.
					alertDialog.show();

					Button saveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
					// Setting the button's own click listener replaces the dialog's automatic
					// dismiss, so the dialog stays open until dismiss() is called below.
					saveButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							// Empty text leaves the dialog open and shows a prompt. Any non-empty
							// name is tried, and the dialog closes whether the rename succeeds or
							// fails.
							if (input.getText().length() > 0) {

								log.info("rename to: " + input.getText().toString());

								if (CreateM3U.renamePlaylist(playlist[2], input.getText().toString())) {

									// After a successful rename the list is emptied and redrawn.
									// LoadPlaylistsArrayTask then refills it from the database one
									// row at a time.
									listToUpdate.clear();
									adapter.notifyDataSetChanged();
									new LoadPlaylistsArrayTask().execute();

									Toast.makeText(MainActivity.getContext(), R.string.playlist_renamed,
											Toast.LENGTH_SHORT).show();
								} else
									Toast.makeText(MainActivity.getContext(), R.string.problem_renaming_playlist,
											Toast.LENGTH_SHORT).show();
								alertDialog.dismiss();
							} else
								Toast.makeText(MainActivity.getContext(), R.string.enter_playlist_name,
										Toast.LENGTH_SHORT).show();
						}
					});
					break;

				case R.id.playlist_popup_addToPlaylist:

					tempPlayistsArray = MediaPlayerService.getMp3DatabaseData().getAllPlaylistsArray();
					tempPlayistsArray = MediaPlayerService.getMp3DatabaseData().getAllPlaylistsArray();

					// custom dialog
					final Dialog myDialog = new Dialog(v.getContext(), R.style.AlertDialogDarkTheme);
					LayoutInflater layoutInflater = (LayoutInflater) MainActivity.getContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
					View dialogView = layoutInflater.inflate(R.layout.popup_playlist_listview_layout, null);

					myDialog.setContentView(dialogView);
					myDialog.setTitle(R.string.select_playlist);

					ListView popup_playlist_listview = (ListView) dialogView.findViewById(R.id.popup_playlist_listview);

					PopupPlaylistAdapter popupPlaylistAdapter = new PopupPlaylistAdapter(MainActivity.getContext(),
							tempPlayistsArray);
					popup_playlist_listview.setAdapter(popupPlaylistAdapter);

					myDialog.show();

					popup_playlist_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

							// The dialog closes first. AddPlaylistTask then passes the chosen
							// row's element 2 and this playlist's element 2 to
							// CreateM3U.addPlaylist off the UI thread.
							myDialog.dismiss();
							new AddPlaylistTask().execute(tempPlayistsArray.get(position)[2]);
						}
					});
					break;

				case R.id.playlist_popup_delete:

					AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(v.getContext());

					deleteBuilder.setTitle(R.string.delete_playlist);

					deleteBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							log.info("OK Was Clicked");

							// OK deletes the database row by parsed _id, then the file at element
							// 2, then rows in listToUpdate with the same element 0, and finally
							// notifies the adapter. Long.parseLong throws if element 0 is not
							// numeric.
							MediaPlayerService.getMp3DatabaseData().deleteItem("Playlist", "_id",
									Long.parseLong(playlist[0]));

							new File(playlist[2]).delete();

							for (int i = 0; i < listToUpdate.size(); i++) {
								if (listToUpdate.get(i)[0].equals(playlist[0]))
									listToUpdate.remove(i);
							}
							adapter.notifyDataSetChanged();
						}
					});

					deleteBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Do nothing.
						}
					});
					// Nothing is removed unless OK is pressed. Cancel only closes the dialog.
					deleteBuilder.show();
					break;
				}

				return true;
			}
		});

		popup.show();
	}

	/**
	 * Reloads every playlist row into listToUpdate. The database read runs in doInBackground, and
	 * each row is handed to the UI thread through publishProgress, so the list is changed only on
	 * the UI thread.
	 */
	private class LoadPlaylistsArrayTask extends AsyncTask<Void, String[], Void> {

		@Override
		protected Void doInBackground(Void... params) {

			ArrayList<String[]> tempArrayList;
			tempArrayList = MediaPlayerService.getMp3DatabaseData().getAllPlaylistsArray();

			for (int i = 0; i < tempArrayList.size(); i++) {
				publishProgress(tempArrayList.get(i));
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String[]... values) {

			// Each publishProgress call carries exactly one row, so only values[0] is read.
			listToUpdate.add(values[0]);
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Void result) {

		}
	}

	/**
	 * Runs CreateM3U.addPlaylist off the UI thread with the picked row's element 2 as params[0]
	 * and this playlist's element 2, and returns its success flag.
	 */
	private class AddPlaylistTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {

			if (CreateM3U.addPlaylist(params[0], playlist[2]))
				return true;
			else
				return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// On success the adapter's contents are replaced with a fresh read of all playlists.
			// On failure the list is left as it was and only a toast is shown.
			if (result) {
				Toast.makeText(MainActivity.getContext(), R.string.playlist_added, Toast.LENGTH_SHORT).show();
				adapter.clear();
				adapter.addAll(MediaPlayerService.getMp3DatabaseData().getAllPlaylistsArray());
				adapter.notifyDataSetChanged();
			} else
				Toast.makeText(MainActivity.getContext(), R.string.problem_adding_playlist, Toast.LENGTH_SHORT).show();
		}
	}
}
