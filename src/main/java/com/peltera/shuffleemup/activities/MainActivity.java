package com.peltera.shuffleemup.activities;

import android.app.FragmentManager;
import android.app.SearchManager;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.data.Mp3s;
import com.peltera.shuffleemup.fragments.AboutFragment;
import com.peltera.shuffleemup.fragments.AlbumFragment;
import com.peltera.shuffleemup.fragments.AlbumListFragment;
import com.peltera.shuffleemup.fragments.ArtistListFragment;
import com.peltera.shuffleemup.fragments.FileBrowserFragment;
import com.peltera.shuffleemup.fragments.GenreFragment;
import com.peltera.shuffleemup.fragments.NavigationDrawerFragment;
import com.peltera.shuffleemup.fragments.NowPlayingFragment;
import com.peltera.shuffleemup.fragments.PlaylistsFragment;
import com.peltera.shuffleemup.fragments.PlaylistsSongsFragment;
import com.peltera.shuffleemup.fragments.QueueFragment;
import com.peltera.shuffleemup.fragments.SearchFragment;
import com.peltera.shuffleemup.fragments.SettingsFragment;
import com.peltera.shuffleemup.fragments.SongFragment;
import com.peltera.shuffleemup.services.MediaPlayerService;
import com.peltera.shuffleemup.services.ScanFilesOnPhoneService;
import com.peltera.shuffleemup.utilities.CloudBackedSharedPreferences;
import com.peltera.shuffleemup.utilities.CreateM3U;
import com.peltera.shuffleemup.utilities.Log4jExceptionHandler;
import com.peltera.shuffleemup.utilities.NavigationDrawerCallbacks;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

/*
 * The main activity that is launched when the app is. It sets up the views
 * including the search, initalizes all the fragments, and sets up the
 * navigation drawer. Lastly on the onDestroy it records 
 * the playlist in case on exit it can be recalled.
 * 
 */
public class MainActivity extends AppCompatActivity 
implements NavigationDrawerCallbacks, SongFragment.PlaySongListener, 
QueueFragment.PlayQueueListener, GenreFragment.GenreListener, 
ArtistListFragment.ArtistListener, AlbumListFragment.AlbumListener,
SettingsFragment.SettingsListener, FileBrowserFragment.FileManagerListener,
AlbumFragment.AlbumSongListener, AlbumFragment.AlbumAlbumListener, 
PlaylistsFragment.PlaylistsListener{
	/**  Tag for logging. */
	private static final Logger log = Logger.getLogger(
			MainActivity.class.getSimpleName());

	private boolean scanOnStartup;

	/** Shared Preferences which stores user preferences. This is a link to 
	 * {@code android.content.SharedPreferences} */
	private static SharedPreferences settingPrefs;
	/** Shared Preferences which stores app constants. This is a link to 
	 * {@code android.content.SharedPreferences} */
	private static SharedPreferences sharedPrefs;
	/** Constant of user preferences editor. */
	private static SharedPreferences.Editor settingsEditor;
	/** Constant of app constants editor. */
	private static SharedPreferences.Editor prefEditor;
	/** Backup Manager for Cloud backup.*/
	private static BackupManager backupManager;

	/**
	 *  Fragment Manager who deals with the fragments and there swaps and
	 *	removing of them.
	 */
	private static FragmentManager fragmentManager;
	/**
	 * This is the only fragment that is final and created once. Every Now Playing swap reuses this
	 * instance, while the other fragments below are replaced with new instances on each
	 * navigation. All of them are static, so they live for the process rather than the activity.
	 */
	private static final NowPlayingFragment nowPlayingFragment = new NowPlayingFragment();
	private static SettingsFragment settingsFragment = new SettingsFragment();
	private static AboutFragment aboutFragment = new AboutFragment();
	private static QueueFragment queueFragment = new QueueFragment();
	private static ArtistListFragment artistListFragment = new ArtistListFragment();
	private static AlbumListFragment albumListFragment = new AlbumListFragment();
	private static AlbumFragment albumFragment = new AlbumFragment();
	private static SongFragment songFragment = new SongFragment();
	private static GenreFragment genreFragment = new GenreFragment();
	private static PlaylistsFragment playlistsFragment = new PlaylistsFragment();
	private static PlaylistsSongsFragment playlistsSongsFragment = new PlaylistsSongsFragment();
	private static FileBrowserFragment fileBrowserFragment = new FileBrowserFragment();
	private static SearchFragment searchFragment = new SearchFragment();

	/**
	 * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
	 */
	private static NavigationDrawerFragment mNavigationDrawerFragment;
	/** Main Toolbar. */
	private static Toolbar mToolbar;

	// Adapter for the Autocomplete search view. 
	private SimpleCursorAdapter searchAdapter;
	private MenuItem searchItem;
	private boolean searchNotPressed;

	/** Constant of the app context. */
	private static Context context;

	/** Service Intent. */
	private Intent serviceIntent;

	/* Different booleans to determine if the different fragments should be
	 * refreshed. 
	 * Ex: If a new playlist is created the Playlists fragment need to be
	 * refreshed. */
	private static boolean refreshAlbums, refreshArtists, refreshSongs,
	refreshGenres, refreshPlaylists;

	/** Determined if the file browser is at the root. */
	private boolean fileBrowserRoot = true;

	/**
	 * Called on activity creating it. Sets up the views
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The handler is installed first so that exceptions from the rest of onCreate are also
		// logged. It replaces the default handler for every thread in the process.
		Thread.setDefaultUncaughtExceptionHandler(new Log4jExceptionHandler(this));
		log.info("onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// This is kept static so static helpers such as setNav and addSongToPlaylists can reach
		// resources. The application context is used so the field does not hold this activity.
		context = getApplicationContext();
		// This name matches the default preference file Android creates for the package
		// com.peltera.shuffleemup.
		settingPrefs = getSharedPreferences(
				"com.peltera.shuffleemup_preferences", MODE_PRIVATE);
		sharedPrefs = getSharedPreferences("ShuffleEmUp_Prefs", MODE_PRIVATE);
		backupManager = new BackupManager(this);
		CloudBackedSharedPreferences cloudSettingPreferences =  
				new CloudBackedSharedPreferences(settingPrefs, backupManager);
		CloudBackedSharedPreferences cloudSharedPreferences = 
				new CloudBackedSharedPreferences(sharedPrefs, backupManager);
		// Writes go through the cloud-backed wrappers, which receive the BackupManager. Reads
		// still use settingPrefs and sharedPrefs directly.
		settingsEditor = cloudSettingPreferences.edit();
		prefEditor = cloudSharedPreferences.edit();

		mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(mToolbar);

		//Get Navigation Drawer and set it up.
		mNavigationDrawerFragment = (NavigationDrawerFragment)
				getFragmentManager().findFragmentById(R.id.fragment_drawer);
		// The drawer fragment is declared in the layout, so it can only be found after
		// setContentView.
		mNavigationDrawerFragment.setup(R.id.fragment_drawer,
				(DrawerLayout) findViewById(R.id.drawer), mToolbar);

		// When the key has never been written, the startup scan is off.
		scanOnStartup = settingPrefs.getBoolean("scanOnStartup", false);
		serviceIntent = new Intent(this, MediaPlayerService.class);

		// Create an adapter that finds across the media columns
		String[] columns = new String[] { "SearchValue" };
		int[] to = new int[] { R.id.suggestion_textView };
		// The adapter starts without a cursor, and populateAdapter supplies one on each qualifying
		// text change. SearchValue is shown in suggestion_textView.
		searchAdapter = new SimpleCursorAdapter(this, R.layout.hint_row,
				null, columns, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER){
			@Override
			public View newView (Context context, Cursor cursor, ViewGroup parent){
				return super.newView(context, cursor, parent);
			}
		};

		if(scanOnStartup){
			Intent intent = new Intent(MainActivity.this,
					ScanFilesOnPhoneService.class);
			intent.setAction("Scan");
			MainActivity.this.startService(intent);
		}
	}

	/**
	 * Called when an item in the navigation drawer is selected. Based on the 
	 * item that was selected performs that fragment swap shows that fragment.
	 * @param position The position of the item in the navigation drawer.
	 * */
	@Override
	public void onNavigationDrawerItemSelected(final int position) {
		// Every other method that commits a transaction uses this static field, and this is the
		// first place it is set.
		fragmentManager = this.getFragmentManager();
		// Drawer positions map as 1 queue, 2 artists, 3 albums, 4 songs, 5 genres and 6 playlists.
		// 0 and any other value show Now Playing. setNav uses the same numbers in the other
		// direction, so both must change together.
		switch (position) {
		case 1:
			setToolbarTitle(getString(R.string.side_menu_queue));
			// A fresh instance is stored in the static on each selection, so the getters and
			// onRestoreInstanceState refer to the one on screen.
			queueFragment = new QueueFragment();
			fragmentManager.beginTransaction()
			.replace(R.id.container, queueFragment,"QUEUE")
			.commit();	
			break;
		case 2:
			setToolbarTitle(getString(R.string.side_menu_artist));
			// albumOrArtist records how the album list was reached, and onBackPressed reads it to
			// choose the back target.
			prefEditor.putString("albumOrArtist","artistList")
			.commit();
			artistListFragment = new ArtistListFragment();
			MainActivity.setRefreshArtists(true);
			fragmentManager.beginTransaction()
			.replace(R.id.container, artistListFragment,"ARTISTLIST")
			.commit();	
			break;
		case 3:
			setToolbarTitle(getString(R.string.side_menu_album));
			prefEditor.putString("albumOrArtist","albumList")
			.commit();
			albumListFragment = new AlbumListFragment();
			Bundle data = new Bundle();
			// false lists every album. onArtistSelected passes true together with an artist name.
			data.putBoolean("isArtist", false);
			albumListFragment.setArguments(data);
			// The refresh flag is raised so the list reloads instead of showing earlier data.
			MainActivity.setRefreshAlbums(true);
			fragmentManager.beginTransaction()
			.replace(R.id.container, albumListFragment,"ALBUMLIST")
			.commit();		
			break;
		case 4:
			setToolbarTitle(getString(R.string.side_menu_song));
			songFragment = new SongFragment();
			Bundle songData = new Bundle();
			songData.putBoolean("isGenre", false);
			songFragment.setArguments(songData);
			MainActivity.setRefreshSongs(true);
			fragmentManager.beginTransaction()
			.replace(R.id.container, songFragment, "SONGS")
			.commit();		
			break;
		case 5:
			setToolbarTitle(getString(R.string.side_menu_genre));
			genreFragment = new GenreFragment();
			MainActivity.setRefreshGenres(true);
			fragmentManager.beginTransaction()
			.replace(R.id.container, genreFragment, "GENRE")
			.commit();		
			break;
		case 6:
			setToolbarTitle(getString(R.string.side_menu_playlists));
			playlistsFragment = new PlaylistsFragment();
			MainActivity.setRefreshPlaylists(true);
			fragmentManager.beginTransaction()
			.replace(R.id.container, playlistsFragment, "PLAYLISTS")
			.commit();	
			break;
		default:
			setToolbarTitle(getString(R.string.side_menu_now_playing));
			fragmentManager.beginTransaction()
			.replace(R.id.container, nowPlayingFragment,
					"NOW_PLAYING")
					.commit();	
			break;
		}
	}

	/**
	 * Called when SearchActivity launches activity.
	 * @param intent The intent from the search intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		log.info("Intent Action: " + intent.getAction()); 
		// Intents with any other action are only logged.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			log.info("SEARCHING: " + query);
			prefEditor.putString("albumOrArtist", "search").commit();
			// The query is stored lower-cased and trimmed, and setNav builds the search title from
			// this stored value.
			prefEditor.putString("searchString", query.toLowerCase()
					.trim()).commit();
			searchFragment = new SearchFragment();
			fragmentManager.beginTransaction()
			.replace(R.id.container, searchFragment, "SEARCH")
			.commit();	
			searchNotPressed = false;
			setNav();
			searchItem.collapseActionView();
		}
	}

	/**
	 * Initialize the contents of the activity's standard options menu.
	 * This includes the search and autocomplete fragment.
	 * @param menu The options menu in which you place your items.
	 * @return You must return true for the menu to be displayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		// The item is kept in a field so onNewIntent can collapse the search view, which ties that
		// method to the menu having been created.
		final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
		searchItem = searchMenuItem;
		// Get the SearchView and set the searchable configuration
		SearchManager searchManager = (SearchManager) getSystemService(
				Context.SEARCH_SERVICE);
		final SearchView searchView = (SearchView) 
				menu.findItem(R.id.action_search).getActionView();
		// The searchable configuration of this activity is what routes submitted queries back as
		// ACTION_SEARCH.
		searchView.setSearchableInfo(searchManager.getSearchableInfo(
				getComponentName()));

		// The view is not iconified by default, so the field shows fully whenever the action view
		// is expanded.
		searchView.setIconifiedByDefault(false);
		searchView.setSuggestionsAdapter(searchAdapter);
		searchView.setQueryHint(getResources().getString(R.string.search_hint));

		//Set View colors.
		View searchPlate = searchView.findViewById(R.id.search_plate);
		// search_plate and search_src_text are ids inside the support SearchView's own layout.
		EditText searchSourceText = 
				(EditText) searchView.findViewById(R.id.search_src_text);
		searchPlate.setBackgroundColor(context.getResources().getColor(
				R.color.transparent));
		searchPlate.setBackgroundDrawable(
				context.getResources().getDrawable(
						R.drawable.textfield_focused_dark));
		searchSourceText.setTextColor(context.getResources().getColor(
				R.color.white));

		searchView.setOnSuggestionListener(
				new SearchView.OnSuggestionListener() {

					@Override
					public boolean onSuggestionSelect(int position) {
						log.info("onSuggestionSelect");
						// Returning false leaves selection highlighting to the SearchView.
						return false;
					}

					@Override
					public boolean onSuggestionClick(int position) {
						// The item is the MatrixCursor row built in populateAdapter, where column
						// 0 is _ID and column 1 is SearchValue.
						Cursor cursor = (Cursor) searchView.
								getSuggestionsAdapter().getItem(position);
						String suggestion = cursor.getString(1);
						log.info("onSuggestionClick: " + cursor.getString(1));
						// Passing false fills in the text without submitting it. Returning true
						// stops the SearchView's own suggestion handling.
						searchView.setQuery(suggestion, false);
						return true;
					}
				});

		searchView.setOnQueryTextListener(
				new SearchView.OnQueryTextListener() {

					@Override
					public boolean onQueryTextSubmit(String query) {
						log.info("SEARCHING: " + query);
						prefEditor.putString("albumOrArtist", "search")
						.commit();
						prefEditor.putString("searchString",
								query.toLowerCase().trim()).commit();
						searchFragment = new SearchFragment();
						fragmentManager.beginTransaction()
						.replace(R.id.container, searchFragment, "SEARCH")
						.commit();	
						searchNotPressed = false;
						setNav();
						//Close and collapse the search view.
						searchMenuItem.collapseActionView();
						// Returning false lets the SearchView go on to its default action of
						// sending the search intent, which onNewIntent handles.
						return false;
					}

					@Override
					public boolean onQueryTextChange(String newText) {
						// Once there are at least 2 characters then the list
						//will be populated with the autocomplete search hints.
						if(newText.length() > 1){
							populateAdapter(getItemsFromDb(newText));
							searchNotPressed = true;
						}
						return false;
					}
				}
				);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Populates the autocomplete search view.
	 * @param searchResults The string array returned from the Mp3Database.
	 */
	private void populateAdapter(String[] searchResults) {
		// CursorAdapter needs an _id column. The loop index fills it, so three hints get ids 0, 1
		// and 2 rather than database ids.
		final MatrixCursor c = new MatrixCursor(
				new String[]{ BaseColumns._ID, "SearchValue" });
		for (int i=0; i< searchResults.length; i++) {   
			c.addRow(new Object[] {i, searchResults[i] });
		}
		// changeCursor closes the previous cursor, so each new set of hints releases the last one.
		searchAdapter.changeCursor(c);
	}

	/**
	 * Queries the database with the query string to retrieve any hints for autocomplete.
	 * @param searchTerm The query string.
	 * @return String array of returned Strings from database.
	 */
	public String[] getItemsFromDb(String searchTerm){
		// Only element 1 of each returned array is kept, in list order. An empty list gives an
		// empty array and an empty cursor.
		ArrayList<String[]> searchableArray = MediaPlayerService.
				getMp3DatabaseData().getSearchableQeueryArray(searchTerm);
		//Convert the array list to string array.
		String[] item = new String[searchableArray.size()];
		int x =0;
		for(String[] fileData : searchableArray){
			item[x] = fileData[1];
			x++;
		}
		return item;
	}

	/**
	 * This is called whenever an item in your options menu is selected.
	 * @param item The menu item that was selected.
	 * @return Boolean value whether the menu item was parsed or not.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			getSupportActionBar().setTitle(
					getString(R.string.title_activity_settings));	
			settingsFragment = new SettingsFragment();
			fragmentManager.beginTransaction()
			.replace(R.id.container, settingsFragment, "SETTINGS")
			.commit();	
		}
		else if(id == R.id.action_bug_report){
			final Intent emailIntent = new Intent(
					android.content.Intent.ACTION_SEND_MULTIPLE);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, 
					new String[]{getString(R.string.email)});
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, 
					getString(R.string.email_bug_report));

			//Check to see if log file exists and then attach it to the email.
			File f = new File(Environment.getExternalStorageDirectory(), "ShuffleEmUp/Logs");
			ArrayList<Uri> uris = new ArrayList<Uri>();
			if (!f.isDirectory())
				f.mkdir();

			// Normal Log File
			File root = new File(f, "ShuffleEmUpBugReport.log");
			if(root.exists() && root.canRead()){
				uris.add(Uri.fromFile(root));
			}
			else{
				log.info("Error with attachment - Root: "+root.getAbsolutePath());
			}

			// The rolled over log files, numbered 0 to 10.
			for(int x = 0; x <= 10; x++){
				root = new File(f, "ShuffleEmUpBugReport.log."+x);
				if(root.exists() && root.canRead()){
					log.info("Root: "+root.getAbsolutePath());
					uris.add(Uri.fromFile(root));
				}
				else{
					log.info("Error with attachment - Root: "+root.getAbsolutePath());
				}
			}
			log.info("uri's size: " + uris.size());
			// ACTION_SEND_MULTIPLE takes its attachments as an ArrayList of Uri under
			// EXTRA_STREAM.
			emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

			startActivity(Intent.createChooser(emailIntent, "Send email..."));
		}
		else if(id == R.id.action_about){
			getSupportActionBar().setTitle(R.string.about);
			aboutFragment = new AboutFragment();
			fragmentManager.beginTransaction()
			.replace(R.id.container, aboutFragment, "ABOUT")
			.commit();	
		}

		// The superclass result is returned even for items handled above.
		return super.onOptionsItemSelected(item);
	}


	private void setupSearch(Menu menu) {

	}


	/* 
	 * Called when any registered fragment or
	 *  activity wants to initiate a play. 
	 * This is used to start playing the selected song
	 * 
	 * @param mp3   MP3 file data object which is then parsed
	 * by the service to start playing that song.
	 */
	@Override
	public void onSongSelectedSong(Mp3s mp3) {
		// nowPlayingFragment is final and assigned at class load, so this check is always true.
		if(nowPlayingFragment!=null){
			// serviceIntent is shared by all play callbacks, and each call overwrites its action
			// and "index" extra. The index is the Mp3s id, not a list position.
			serviceIntent.setAction("SetPlayTrackFromOutter");
			serviceIntent.putExtra("index", mp3.getId());
			MainActivity.this.startService(serviceIntent);
			getmNavigationDrawerFragment().setNavDrawerPosition(0);
		}
	}

	/**
	 *  Promotes a song from the queue
	 * and makes it the current track.
	 * 
	 * @param mp3 The mp3 object from the Mp3Database. 
	 */
	@Override
	public void onQueueSelectedSong(Mp3s mp3) {
		if(nowPlayingFragment!=null){
			serviceIntent.setAction("SetPlayTrackFromOutter");
			serviceIntent.putExtra("index", mp3.getId());
			MainActivity.this.startService(serviceIntent);
			getmNavigationDrawerFragment().setNavDrawerPosition(0);
		}
	}

	/* This opens the albums from the selected artist.
	 */
	@Override
	public void onArtistSelected(String artist){
		if(nowPlayingFragment!=null){
			albumListFragment = new AlbumListFragment();
			Bundle data = new Bundle();
			data.putBoolean("isArtist", true);
			// This method does not change albumOrArtist, so back from this list follows whatever
			// value was last written.
			data.putString("artist", artist);
			albumListFragment.setArguments(data);
			MainActivity.setRefreshAlbums(true);
			fragmentManager.beginTransaction()
			.replace(R.id.container, albumListFragment,"ALBUMLIST")
			.commit();		
		}
	}

	/**
	 * When an album name is selected the artist and album name is sent through away to create
	 * a new album fragment.
	 * @param artist The artist of the selected album
	 * @param album The name of the selected album.
	 */
	@Override
	public void onAlbumSelected(String artist, String album) {
		albumFragment = new AlbumFragment();
		Bundle data = new Bundle();
		data.putString("artist",artist);
		data.putString("album",album);
		albumFragment.setArguments(data);
		fragmentManager.beginTransaction()
		.replace(R.id.container, albumFragment,"ALBUM")
		.commit();
	}

	/* 
	 * When a song in an album is selected
	 *  plays that song.*/
	@Override
	public void onAlbumSongSelected(Mp3s mp3) {
		if(nowPlayingFragment != null){
			serviceIntent.setAction("SetPlayTrackFromOutter");
			serviceIntent.putExtra("index", mp3.getId());
			// Unlike the other play callbacks, this leaves the drawer position as it is, so the
			// album view stays selected.
			MainActivity.this.startService(serviceIntent);
		}
	}

	/**
	 * Opens the list of songs in that genre.
	 * @param genre the name of the genre.
	 */
	@Override
	public void onGenreSelected(String genre){
		songFragment = new SongFragment();
		Bundle data = new Bundle();
		data.putBoolean("isGenre", true);
		data.putString("genre", genre);
		songFragment.setArguments(data);
		MainActivity.setRefreshSongs(true);
		fragmentManager.beginTransaction()
		.replace(R.id.container, songFragment, "SONGS")
		.commit();		
	}

	/**
	 * Opens the chosen playlist.
	 * @param path The file path to the playlist.
	 */
	@Override
	public void onPlaylistSelected(String path) {
		playlistsSongsFragment= new PlaylistsSongsFragment();
		Bundle data = new Bundle();
		data.putString("playlist",path);
		playlistsSongsFragment.setArguments(data);
		fragmentManager.beginTransaction()
		.replace(R.id.container, playlistsSongsFragment, "PLAYLISTSSONGS")
		.commit();	
		File playlistFile = new File(path);
		// The toolbar shows the file name without its extension, so ".../Road.m3u" becomes "Road".
		setToolbarTitle(FilenameUtils.removeExtension(playlistFile.getName()));
	}

	/**
	 * Called when album is selected from now playing fragment. Sets the now
	 * playing fragment to the album mode style and selects the now playing
	 * item in the navigation drawer.
	 */
	@Override
	public void onAlbumAlbumSelected() {
		if(nowPlayingFragment!=null){
			// This switches the shared now-playing instance into album style instead of creating a
			// new fragment.
			nowPlayingFragment.setAlbumModeStyle();
			getmNavigationDrawerFragment().setNavDrawerPosition(0);
		}
	}

	/**
	 * Opens the file browser fragments.
	 */
	@Override
	public void onFileBrowserSelected() {
		setToolbarTitle(getString(R.string.select_scan_paths));
		fileBrowserFragment = new FileBrowserFragment();
		fragmentManager.beginTransaction()
		.replace(R.id.container, fileBrowserFragment,"FILEBROWSER")
		.commit();	
	}

	/**
	 * Called when save in the file browser is selected.
	 */
	@Override
	public void onSaveSelected() {
		setToolbarTitle(getString(R.string.side_menu_now_playing));
		// This instance is local and never stored in settingsFragment, so the getters and restore
		// still refer to the earlier one.
		SettingsFragment s = new SettingsFragment();
		fragmentManager.beginTransaction()
		.replace(R.id.container, s, "SETTINGS")
		.commit();	
	}

	/**
	 * Add the selected id to the top of the play list.
	 */
	public static boolean playNext(long id) {
		//Adds the id of selected song to top of queue.
		MediaPlayerService.getPlayList().add(0,
				MediaPlayerService.addToPlayList(id));
		// The upcoming-list adapter is notified so the change shows at once.
		NowPlayingFragment.getUpcomingPlaylistAdapter()
		.notifyDataSetChanged();
		return true;
	}

	/**
	 * Add the selected id to the end of the play list.
	 */
	public static boolean addToQueue(long id) {
		//Adds the id of selected song to end of queue.
		MediaPlayerService.getPlayList().add(
				MediaPlayerService.addToPlayList(id));
		NowPlayingFragment.getUpcomingPlaylistAdapter()
		.notifyDataSetChanged();
		return true;
	}

	/**
	 * Add song to a playlist.
	 * @param playlistPath The path of the playlist.
	 * @param id The media database id of the song.
	 */
	public static void addSongToPlaylists(String playlistPath, Long id) {
		// The outcome is reported only as a toast, and nothing is returned to the caller.
		if(CreateM3U.addSong(playlistPath, id)){
			Toast.makeText(getContext(), R.string.song_added_playlist, 
					Toast.LENGTH_SHORT).show();
		}
		else{
			Toast.makeText(getContext(), R.string.problem_adding_song, 
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sets the title for the Main Toolbar.
	 * @param title The title.
	 */
	public static void setToolbarTitle(String title){
		// The null guard lets static callers run before onCreate has set the toolbar.
		if(mToolbar !=null)
			mToolbar.setTitle(title);
	}

	/**
	 * Gets the action bar toolbar.
	 * @return the action bar toolbar.
	 */
	public static Toolbar getmToolbar(){
		log.info("getmToolbar()");
		return mToolbar;
	}

	/**
	 * Sets the correct navigation selected item based on the
	 * open or active fragment.
	 */
	public static void setNav(){
		// The first flag that reports active wins, so the order of these checks decides the title
		// and drawer item. For example, when both album flags are off but the song flag is on,
		// position 4 is chosen. The playlist-songs branch selects 6 without a title, which keeps
		// the playlist name set in onPlaylistSelected.
		if(MediaPlayerService.isQueueFragmentActive()){
			MainActivity.setToolbarTitle(
					getContext().getString(R.string.side_menu_queue));
			mNavigationDrawerFragment.setNavDrawerPosition(1);
		}
		else if(MediaPlayerService.isArtistListFragmentActive()){
			MainActivity.setToolbarTitle(
					getContext().getString(R.string.side_menu_artist));
			mNavigationDrawerFragment.setNavDrawerPosition(2);
		}
		else if(MediaPlayerService.isAlbumListFragmentActive()||
				MediaPlayerService.isAlbumFragmentActive()){
			MainActivity.setToolbarTitle(
					getContext().getString(R.string.side_menu_album));
			mNavigationDrawerFragment.setNavDrawerPosition(3);
		}
		else if(MediaPlayerService.isSongFragmentActive()){
			MainActivity.setToolbarTitle(
					getContext().getString(R.string.side_menu_song));
			mNavigationDrawerFragment.setNavDrawerPosition(4);
		}
		else if(MediaPlayerService.isGenreFragmentActive()){
			MainActivity.setToolbarTitle(
					getContext().getString(R.string.side_menu_genre));
			mNavigationDrawerFragment.setNavDrawerPosition(5);
		}
		else if(MediaPlayerService.isPlaylistsFragmentActive()){
			MainActivity.setToolbarTitle(
					getContext().getString(R.string.side_menu_playlists));
			mNavigationDrawerFragment.setNavDrawerPosition(6);
		}
		else if(MediaPlayerService.isPlaylistsSongsFragmentActive()){
			mNavigationDrawerFragment.setNavDrawerPosition(6);
		}
		else if(MediaPlayerService.isFileBrowserFragmentActive()){
			MainActivity.setToolbarTitle(
					getContext().getString(R.string.file_browser));
			mNavigationDrawerFragment.setNavDrawerPosition(0);
		}
		else if(MediaPlayerService.isSettingsFragmentActive()){
			MainActivity.setToolbarTitle(
					getContext().getString(R.string.action_settings));
			mNavigationDrawerFragment.setNavDrawerPosition(0);
		}
		else if(MediaPlayerService.isSearchFragmentActive()){
			MainActivity.setToolbarTitle(
					getContext().getString(R.string.search_results) + " " + 
							sharedPrefs.getString("searchString", ""));
			mNavigationDrawerFragment.setNavDrawerPosition(0);
		}
		else{
			MainActivity.setToolbarTitle(
					getContext().getString(R.string.side_menu_now_playing));
			mNavigationDrawerFragment.setNavDrawerPosition(0);
		}
	}

	/**
	 * When pressed the fragment to close and revert
	 * back to previous fragment. 
	 */
	@Override
	public void onBackPressed() {
		// An open drawer takes the back press without changing the fragment.
		if(mNavigationDrawerFragment.isDrawerOpen()){
			mNavigationDrawerFragment.closeDrawer();
		}
		else if(MediaPlayerService.isFileBrowserFragmentActive()){
			// Back inside the file browser works in steps. When back() returns true,
			// fileBrowserRoot is cleared. The next false result shows a toast and sets the flag. A
			// further false result with the flag set leaves for Settings.
			if(!fileBrowserFragment.back()){
				if(fileBrowserRoot){
					setToolbarTitle(getString(R.string.side_menu_now_playing));
					settingsFragment = new SettingsFragment();
					fragmentManager.beginTransaction()
					.replace(R.id.container, settingsFragment, "SETTINGS")
					.commit();
				}
				else{
					Toast.makeText(getApplication(), R.string.press_again_exit, 
							Toast.LENGTH_SHORT).show();
					fileBrowserRoot = true;
				}
			}
			else{
				fileBrowserRoot = false;
			}
		}
		else if(MediaPlayerService.isSettingsFragmentActive()){
			setToolbarTitle(getString(R.string.side_menu_now_playing));
			fragmentManager.beginTransaction()
			.replace(R.id.container, nowPlayingFragment, "NOW_PLAYING")
			.commit();
		}
		else if(MediaPlayerService.isAboutFragmentActive()){
			setToolbarTitle(getString(R.string.side_menu_now_playing));
			fragmentManager.beginTransaction()
			.replace(R.id.container, nowPlayingFragment, "NOW_PLAYING")
			.commit();
		}
		else if(MediaPlayerService.isSearchFragmentActive()){
			setToolbarTitle(getString(R.string.side_menu_now_playing));
			fragmentManager.beginTransaction()
			.replace(R.id.container, nowPlayingFragment, "NOW_PLAYING")
			.commit();
		}
		else if(MediaPlayerService.isQueueFragmentActive()){
			setToolbarTitle(getString(R.string.side_menu_now_playing));
			fragmentManager.beginTransaction()
			.replace(R.id.container, nowPlayingFragment, "NOW_PLAYING")
			.commit();
		}
		else if(MediaPlayerService.isArtistListFragmentActive()){
			setToolbarTitle(getString(R.string.side_menu_now_playing));
			fragmentManager.beginTransaction()
			.replace(R.id.container, nowPlayingFragment, "NOW_PLAYING")
			.commit();
		}
		else if(MediaPlayerService.isAlbumFragmentActive()){
			// "search" means the album was opened from search results, so back returns to the
			// stored searchFragment. Otherwise it returns to the stored album list.
			if(sharedPrefs.getString("albumOrArtist", null).equals("search")){
				fragmentManager.beginTransaction()
				.replace(R.id.container, searchFragment, "SEARCH")
				.commit();

			}
			else{
				fragmentManager.beginTransaction()
				.replace(R.id.container, albumListFragment, "ALBUMLIST")
				.commit();
			}
		}
		else if(MediaPlayerService.isAlbumListFragmentActive()){
			// Where back goes from the album list depends on how the list was reached.
			// "artistList" returns to the artist list and "search" returns to the search results.
			// "albumList" or any other value returns to Now Playing.
			if(sharedPrefs.getString("albumOrArtist", null).equals("artistList")){
				fragmentManager.beginTransaction()
				.replace(R.id.container, artistListFragment, "ARTISTLIST")
				.commit();
			}
			else if(sharedPrefs.getString("albumOrArtist", null).equals("albumList")){
				setToolbarTitle(getString(R.string.side_menu_now_playing));
				fragmentManager.beginTransaction()
				.replace(R.id.container, nowPlayingFragment, "NOW_PLAYING")
				.commit();
			}
			else if(sharedPrefs.getString("albumOrArtist", null).equals("search")){
				fragmentManager.beginTransaction()
				.replace(R.id.container, searchFragment, "SEARCH")
				.commit();
			}
			else{
				setToolbarTitle(getString(R.string.side_menu_now_playing));
				fragmentManager.beginTransaction()
				.replace(R.id.container, nowPlayingFragment, "NOW_PLAYING")
				.commit();
			}
		}
		else if(MediaPlayerService.isSongFragmentActive()){
			setToolbarTitle(getString(R.string.side_menu_now_playing));
			fragmentManager.beginTransaction()
			.replace(R.id.container, nowPlayingFragment, "NOW_PLAYING")
			.commit();
		}
		else if(MediaPlayerService.isGenreFragmentActive()){
			setToolbarTitle(getString(R.string.side_menu_now_playing));
			fragmentManager.beginTransaction()
			.replace(R.id.container, nowPlayingFragment, "NOW_PLAYING")
			.commit();
		}
		else if(MediaPlayerService.isPlaylistsFragmentActive()){
			setToolbarTitle(getString(R.string.side_menu_now_playing));
			fragmentManager.beginTransaction()
			.replace(R.id.container, nowPlayingFragment, "NOW_PLAYING")
			.commit();
		}
		else if(MediaPlayerService.isPlaylistsSongsFragmentActive()){
			// From a playlist's songs, back returns to the playlist list and restores its title.
			setToolbarTitle(getString(R.string.side_menu_playlists));
			fragmentManager.beginTransaction()
			.replace(R.id.container, playlistsFragment, "PLAYLISTS")
			.commit();
		}
		else{
			// The activity finishes only when no known fragment reports active.
			finish();
		}
	}

	/**
	 * Gets the current fragment manager.
	 * @return The fragment manager of the main activity. 
	 */
	public static FragmentManager getMyFragmentManager() {
		log.info("getFragmentManager()");
		return fragmentManager;
	}

	/**
	 * Gets an instants of the NowPlayingFragment.
	 * @return An instance of the now playing fragment.
	 */
	public static NowPlayingFragment getNowPlayingFragment() {
		return nowPlayingFragment;
	}

	/**
	 * Gets the Navigation Drawer Fragment.
	 * @return The Navigation Drawer Fragment.
	 */
	public static NavigationDrawerFragment getmNavigationDrawerFragment() {
		log.info("getmNavigationDrawerFragment()");
		return mNavigationDrawerFragment;
	}

	/**
	 * Gets the apps context.
	 * @return The apps context.
	 */
	public static Context getContext(){
		log.info("getContext()");
		return context;
	}

	/**
	 * Gets the queue fragment.
	 * @return The queue fragment.
	 */
	public static QueueFragment getQueueFragment() {
		log.info("getQueueFragment()");
		return queueFragment;
	}

	/**
	 * Gets the artist list fragment.
	 * @return The artist list fragment.
	 */
	public static ArtistListFragment getArtistListFragment() {
		log.info("getArtistListFragment()");
		return artistListFragment;
	}

	/**
	 * Gets the album list fragment.
	 * @return The album list fragment.
	 */
	public static AlbumListFragment getAlbumListFragment() {
		log.info("getAlbumListFragment()");
		return albumListFragment;
	}

	/**
	 * Gets the song list fragment.
	 * @return The song list fragment.
	 */
	public static SongFragment getSongFragment() {
		log.info("getSongFragment()");
		return songFragment;
	}

	public static GenreFragment getGenreFragment() {
		log.info("getGenreFragment()");
		return genreFragment;
	}

	public static boolean isRefreshAlbums() {
		log.info("isRefreshAlbums()");
		return refreshAlbums;
	}

	public static void setRefreshAlbums(boolean refreshAlbums) {
		log.info("setRefreshAlbums()");
		MainActivity.refreshAlbums = refreshAlbums;
	}

	public static boolean isRefreshArtists() {
		log.info("isRefreshArtists()");
		return refreshArtists;
	}

	public static void setRefreshArtists(boolean refreshArtists) {
		log.info("setRefreshArtists()");
		MainActivity.refreshArtists = refreshArtists;
	}

	public static boolean isRefreshSongs() {
		log.info("isRefreshSongs()");
		return refreshSongs;
	}

	public static void setRefreshSongs(boolean refreshSongs) {
		log.info("setRefreshSongs()");
		MainActivity.refreshSongs = refreshSongs;
	}

	public static boolean isRefreshGenres() {
		log.info("isRefreshGenres()");
		return refreshGenres;
	}

	public static void setRefreshGenres(boolean refreshGenres) {
		log.info("setRefreshGenres()");
		MainActivity.refreshGenres = refreshGenres;
	}

	public static boolean isRefreshPlaylists() {
		log.info("isRefreshPlaylists()");
		return refreshPlaylists;
	}

	public static void setRefreshPlaylists(boolean refreshPlaylists) {
		log.info("setRefreshPlaylists()");
		MainActivity.refreshPlaylists = refreshPlaylists;
	}

	/**
	 * Saves the tag of the currently shown fragment.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {      
		// The saved tag is one of the strings passed to replace(), and onRestoreInstanceState maps
		// it back to the matching static instance.
		outState.putString("currentFragment", 
				getFragmentManager().findFragmentById(
						R.id.container).getTag());

		super.onSaveInstanceState(outState);
	}

	/**
	 * Called when main activity is recreated and restores to last opened fragment. 
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {      
		int id = R.id.container;

		// A missing key and any unrecognised tag both fall back to Now Playing.
		String currentFragment = savedInstanceState.getString("currentFragment", 
				"NOW_PLAYING");

		// The restored instances are the ones last stored in the statics, so they keep the
		// arguments they were created with. For example, the album list keeps its isArtist flag
		// and artist name.
		if(currentFragment.equals("QUEUE"))
			fragmentManager.beginTransaction()
			.replace(id, queueFragment, "QUEUE")
			.commit();
		else if(currentFragment.equals("ARTISTLIST"))
			fragmentManager.beginTransaction()
			.replace(id, artistListFragment, "ARTISTLIST")
			.commit();
		else if(currentFragment.equals("ALBUMLIST"))
			fragmentManager.beginTransaction()
			.replace(id, albumListFragment, "ALBUMLIST")
			.commit();
		else if(currentFragment.equals("ALBUM"))
			fragmentManager.beginTransaction()
			.replace(id, albumFragment, "ALBUM")
			.commit();
		else if(currentFragment.equals("SONGS"))
			fragmentManager.beginTransaction()
			.replace(id, songFragment, "SONGS")
			.commit();
		else if(currentFragment.equals("GENRE"))
			fragmentManager.beginTransaction()
			.replace(id, genreFragment, "GENRE")
			.commit();
		else if(currentFragment.equals("PLAYLISTS"))
			fragmentManager.beginTransaction()
			.replace(id, playlistsFragment, "PLAYLISTS")
			.commit();
		else if(currentFragment.equals("PLAYLISTSSONGS"))
			fragmentManager.beginTransaction()
			.replace(id, playlistsSongsFragment, "PLAYLISTSSONGS")
			.commit();
		else if(currentFragment.equals("FILEBROWSER"))
			fragmentManager.beginTransaction()
			.replace(id, fileBrowserFragment, "FILEBROWSER")
			.commit();
		else if(currentFragment.equals("SETTINGS"))
			fragmentManager.beginTransaction()
			.replace(id, settingsFragment, "SETTINGS")
			.commit();
		else if(currentFragment.equals("ABOUT"))
			fragmentManager.beginTransaction()
			.replace(id, aboutFragment, "ABOUT")
			.commit();
		else if(currentFragment.equals("SEARCH"))
			fragmentManager.beginTransaction()
			.replace(id, searchFragment, "SEARCH")
			.commit();
		else
			fragmentManager.beginTransaction()
			.replace(id, nowPlayingFragment, "NOW_PLAYING")
			.commit();
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Called when main activity is destroyed it then 
	 * records the playlist and past songs played. 
	 */
	@Override
	protected void onDestroy() {
		log.info("onDestroy()");
		// The saves below use static service state rather than views, so they still work after
		// super.onDestroy.
		super.onDestroy();
		// Set startUp in shared preferences so that it can recall the playlist
		// without losing it on restart.
		prefEditor.putBoolean("startUp",true).commit();
		MediaPlayerService.recordPlayList(false);
		MediaPlayerService.recordPreviouslyPlayed();
		// dataChanged only schedules a backup. It comes after the commits so the values just
		// written are included.
		backupManager.dataChanged();
	}
}
