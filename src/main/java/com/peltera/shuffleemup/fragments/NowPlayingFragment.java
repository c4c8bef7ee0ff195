/*
 * Drives the "now playing" screen of a music player whose playback state sits in static members of
 * MediaPlayerService. The screen shows the current track's details, album art and a seek bar that
 * a self-reposting Runnable refreshes every 100 ms, and it lists upcoming tracks that can be
 * tapped to play, swiped away or dragged into a new order. Button taps go through one click
 * dispatcher, which either sends an action string to the service through a single shared Intent or
 * changes shuffle, repeat and album-mode flags. Those flags are set on the service and also
 * written to a cloud-backed SharedPreferences editor. The lifecycle callbacks register a broadcast
 * receiver and flag the fragment as active on the service, which the static turnAlbumModeOff
 * checks before it touches views.
 */
package com.peltera.shuffleemup.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.activities.MainActivity;
import com.peltera.shuffleemup.adapters.UpcomingPlaylistAdapter;
import com.peltera.shuffleemup.data.Mp3s;
import com.peltera.shuffleemup.listeners.HapticListner;
import com.peltera.shuffleemup.services.MediaPlayerService;
import com.peltera.shuffleemup.utilities.CloudBackedSharedPreferences;
import com.peltera.shuffleemup.utilities.CreateM3U;
import com.peltera.shuffleemup.utilities.ImageLoader;
import com.peltera.shuffleemup.utilities.Log4jExceptionHandler;
import com.peltera.shuffleemup.utilities.Sorter;
import com.peltera.shuffleemup.utilities.SwipeDismissListViewTouchListener;
import com.peltera.shuffleemup.utilities.TimeConverter;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.log4j.Logger;

/**
 * The fragment is its own seek bar listener and click listener, so every playbar and mode button
 * is routed through the single onClick switch, which tells them apart by view id.
 */
public class NowPlayingFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    /**
     * Static Variables.
     */
    private static final Logger log = Logger.getLogger(NowPlayingFragment.class.getSimpleName());
    /**
     * Name of the preferences file that holds the playback flags "shuffle", "albumMode",
     * "repeatAll", "albumPlayMode" and "repeatOne".
     */
    private static final String PREF_NAME = "ShuffleEmUp_Prefs";
    private static final String PRESSED = "pressed";
    private static final String COMPLETE = "complete";
    private static final String INCOMPLETE = "incomplete";
    private static final String REPEAT = "repeat";
    /**
     * Preferences and editors are static so that the static turnAlbumModeOff can write flags; they
     * stay null until onCreateView has run for the first time.
     */
    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;
    private static SharedPreferences settingPrefs;
    private static SharedPreferences.Editor settingsEditor;

    /**
     * Result code set by uiActiveReceiver; it is public so that a sender of an ordered broadcast
     * can compare the returned code with it.
     */
    public static final int UI_IS_ACTIVE = 1;
    /**
     * Only broadcasts whose action is exactly "com.peltera.UI_ACTIVE" reach uiActiveReceiver.
     */
    private final IntentFilter uiActiveIntentFilter = new IntentFilter("com.peltera.UI_ACTIVE");

    /**
     * Private Variables.
     */
    private Context context;
    private View view;
    private View rootview;
    private ImageView nowplaying_albumart_imageView;
    private TextView nowplaying_artist_textView;
    private TextView nowplaying_title_textView;
    private TextView nowplaying_album_textView;
    private TextView nowplaying_year_textView;
    private TextView nowplaying_duration_textView;
    private TextView nowplaying_current_duration_textView;
    /**
     * Static, like repeat_all_imageButton, so that turnAlbumModeOff can collapse it without a
     * fragment instance; it points at the view from the most recent setupViews call.
     */
    private static LinearLayout repeat_all_layout;
    private RatingBar nowPlaying_ratingBar;
    private SeekBar nowplaying_progressBar;
    private ImageButton playbar_play_imageButton;
    private ImageButton playbar_forward_imageButton;
    private ImageButton playbar_backward_imageButton;
    private ImageButton playbar_next_imageButton;
    private ImageButton playbar_last_imageButton;
    private ImageButton clear_all_imageButton;
    private ImageButton save_playlist_imageButton;
    private ImageButton repeat_shuffle_imageButton;
    private static ImageButton repeat_all_imageButton;
    private ImageButton repeat_one_imageButton;
    /**
     * One Intent is reused for every command to the service: each use overwrites the action, while
     * extras put on it ("index", "mp3ID", "Rating") stay attached to later commands too.
     */
    private Intent serviceIntent;
    /**
     * Static so that other classes can reach it through getUpcomingPlaylistAdapter; setupViews
     * replaces it every time the view is rebuilt.
     */
    private static UpcomingPlaylistAdapter upcomingPlaylistAdapter;
    private DynamicListView upcomingListView;

    private ImageLoader imageLoader;
    private TimeConverter timeConverter;
    /**
     * Posts updateProgressRunnable to the looper of the thread that constructed the fragment; the
     * seek bar callbacks and onDestroy remove it again.
     */
    private Handler statusUpdateHandler = new Handler();

    /**
     * Default Constructor.
     */
    public NowPlayingFragment() {
        log.info("NowPlayingFragment()");
    } // NowPlayingFragment()

    /**
     * Fragment Lifecycle Callbacks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Replaces the process-wide default handler for uncaught exceptions each time the view is
        // created.
        Thread.setDefaultUncaughtExceptionHandler(new Log4jExceptionHandler(MainActivity.getContext()));
        log.info("onCreateView(...)");

        // Initialize variables.
        context = MainActivity.getContext();
        super.onActivityCreated(savedInstanceState);
        // A retained instance survives activity re-creation, but onCreateView still runs again, so
        // setupViews looks up fresh views and resets the fields and static members that point at
        // them.
        setRetainInstance(true);
        rootview = inflater.inflate(R.layout.fragment_now_playing, container, false);

    	// Two preference files are opened: the app's settings file and PREF_NAME, which holds the
    	// playback flags.
    	settingPrefs = getActivity().getSharedPreferences("com.peltera.shuffleemup_preferences", Context.MODE_PRIVATE);
        sharedPrefs = getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        //Cloud Backup
        BackupManager backupManager = new BackupManager(MainActivity.getContext());
        // Both files are wrapped with the same BackupManager, and the editors are taken from the
        // wrappers instead of the raw preferences, so writes go through
        // CloudBackedSharedPreferences.
        CloudBackedSharedPreferences cloudSettingPreferences = new CloudBackedSharedPreferences(settingPrefs, backupManager);
        CloudBackedSharedPreferences cloudSharedPreferences = new CloudBackedSharedPreferences(sharedPrefs, backupManager);

        settingsEditor = cloudSettingPreferences.edit();
        prefEditor = cloudSharedPreferences.edit();
        timeConverter = new TimeConverter();
        imageLoader = new ImageLoader(MainActivity.getContext());
        // Built once per view creation and targeted at MediaPlayerService; every later
        // startService call sends this same object.
        serviceIntent = new Intent(getActivity(), MediaPlayerService.class);
        // Must run last: setupViews reads serviceIntent, timeConverter and the preferences set
        // above when it builds its listeners.
        setupViews();

        return rootview;
    } // onCreateView(...)

    /**
     * Logs only; no fragment state is written to outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        log.info("onSaveInstanceState(...)");
    } // onSaveInstanceState(...)

    /**
     * Starts the notification if playback is set to run, registers the receiver, then refreshes
     * every part of the screen from the service, because playback may have changed while the
     * fragment was paused.
     */
    @Override
    public void onResume() {
        log.info("NowPlayingFragment onResume()");

        // Check if there is a need to start the notification
        if (MediaPlayerService.getMediaPlayer().getPlayWhenReady()) {
            // The "NotificationPlay" action is sent only while the player reports playWhenReady,
            // which is the same test onDestroy applies.
            serviceIntent.setAction("NotificationPlay");
            getActivity().startService(serviceIntent);
        } // if there is a need for the notification.

        // Registered on the activity context obtained from MainActivity; onPause unregisters it on
        // the same context, so each resume needs a matching pause.
        MainActivity.getContext().registerReceiver(uiActiveReceiver, uiActiveIntentFilter);

        setPlaybarPlayButton();
        // Set a variable that the fragment is active.
        MediaPlayerService.setNowPlayingFragmentActive(true);

        // Display the NowPlaying screen.
        displayNowPlaying(MediaPlayerService.getPlayTrack());
        // Ensure that UpcomingPlaylist is up-to-date.
        getUpcomingPlaylistAdapter().notifyDataSetChanged();
        MainActivity.setNav();
        MediaPlayerService.setClearAllButton();
        setupDisplayAlbumMode();

        super.onResume();
    } // onResume()

    @Override
    public void onPause() {
        MainActivity.getContext().unregisterReceiver(uiActiveReceiver);
        // Cleared before super.onPause so that turnAlbumModeOff no longer touches this fragment's
        // views once it is paused.
        MediaPlayerService.setNowPlayingFragmentActive(false);
        super.onPause();
    } // onPause()

    /**
     * Class & Helper methods.
     */

    /**
     * Initialize UI for XML layout objects.
     */
    public void setupViews() {
        log.info("setupViews()");

        // Display album art
        nowplaying_albumart_imageView = (ImageView) rootview.findViewById(R.id.nowplaying_albumart_imageView);
        // Display artist name.
        nowplaying_artist_textView = (TextView) rootview.findViewById(R.id.nowplaying_artist_textView);
        // Display song title.
        nowplaying_title_textView = (TextView) rootview.findViewById(R.id.nowplaying_title_textView);
        // Display album name.
        nowplaying_album_textView = (TextView) rootview.findViewById(R.id.nowplaying_album_textView);
        // Display song year.
        nowplaying_year_textView = (TextView) rootview.findViewById(R.id.nowplaying_year_textView);
        // Display total song duration.
        nowplaying_duration_textView = (TextView) rootview.findViewById(R.id.nowplaying_duration_textView);
        // Display current song position.
        nowplaying_current_duration_textView = (TextView) rootview.findViewById(R.id.nowplaying_current_duration_textView);
        // Display rating of current song.
        nowPlaying_ratingBar = (RatingBar) rootview.findViewById(R.id.nowPlaying_ratingBar);
        nowPlaying_ratingBar.setHapticFeedbackEnabled(true);
        nowPlaying_ratingBar.setOnTouchListener(new HapticListner());
        // Display song progress bar.
        nowplaying_progressBar = (SeekBar) rootview.findViewById(R.id.nowplaying_seekBar);
        nowplaying_progressBar.setOnSeekBarChangeListener(this);
        // Toggles playing and pausing.
        playbar_play_imageButton = (ImageButton) rootview.findViewById(R.id.playbar_play_imageButton);
        playbar_play_imageButton.setOnClickListener(this);
        playbar_play_imageButton.setHapticFeedbackEnabled(true);
        playbar_play_imageButton.setOnTouchListener(new HapticListner());
        // Fast forward in the current song.
        playbar_forward_imageButton = (ImageButton) rootview.findViewById(R.id.playbar_forward_imageButton);
        playbar_forward_imageButton.setOnClickListener(this);
        playbar_forward_imageButton.setHapticFeedbackEnabled(true);
        playbar_forward_imageButton.setOnTouchListener(new HapticListner());
        // Rewind in the current song.
        playbar_backward_imageButton = (ImageButton) rootview.findViewById(R.id.playbar_backward_imageButton);
        playbar_backward_imageButton.setOnClickListener(this);
        playbar_backward_imageButton.setHapticFeedbackEnabled(true);
        playbar_backward_imageButton.setOnTouchListener(new HapticListner());
        // Go to next song in Play List.
        playbar_next_imageButton = (ImageButton) rootview.findViewById(R.id.imageButton_playbar_next);
        playbar_next_imageButton.setOnClickListener(this);
        playbar_next_imageButton.setHapticFeedbackEnabled(true);
        playbar_next_imageButton.setOnTouchListener(new HapticListner());
        // Return to previous song.
        playbar_last_imageButton = (ImageButton) rootview.findViewById(R.id.imageButton_playbar_last);
        playbar_last_imageButton.setOnClickListener(this);
        playbar_last_imageButton.setHapticFeedbackEnabled(true);
        playbar_last_imageButton.setOnTouchListener(new HapticListner());
        // Clear all songs from play list
        clear_all_imageButton = (ImageButton) rootview.findViewById(R.id.clear_all_imageButton);
        clear_all_imageButton.setOnClickListener(this);
        clear_all_imageButton.setHapticFeedbackEnabled(true);
        clear_all_imageButton.setOnTouchListener(new HapticListner());
        // Save play list as M3U.
        save_playlist_imageButton = (ImageButton) rootview.findViewById(R.id.save_playlist_imageButton);
        save_playlist_imageButton.setOnClickListener(this);
        save_playlist_imageButton.setHapticFeedbackEnabled(true);
        save_playlist_imageButton.setOnTouchListener(new HapticListner());
        // Called as soon as clear_all_imageButton exists; onResume calls it again.
        MediaPlayerService.setClearAllButton();
        // Set playlist to shuffle.
        repeat_shuffle_imageButton = (ImageButton) rootview.findViewById(R.id.repeat_shuffle_imageButton);
        repeat_shuffle_imageButton.setOnClickListener(this);
        repeat_shuffle_imageButton.setHapticFeedbackEnabled(true);
        // Button states start from the service's current flags, not from the preferences.
        repeat_shuffle_imageButton.setActivated(MediaPlayerService.isShuffle());
        repeat_shuffle_imageButton.setOnTouchListener(new HapticListner());

        // Album play mode button (no repeat / repeat all / album shuffle).
        repeat_all_imageButton = (ImageButton) rootview.findViewById(R.id.repeat_all_imageButton);
        repeat_all_layout = (LinearLayout) rootview.findViewById(R.id.repeat_all_layout);
        repeat_all_imageButton.setOnClickListener(this);
        repeat_all_imageButton.setHapticFeedbackEnabled(true);
        // Start album mode if on.
        setupDisplayAlbumMode();
        repeat_all_imageButton.setOnTouchListener(new HapticListner());

        // Set playlist to repeat one song.
        repeat_one_imageButton = (ImageButton) rootview.findViewById(R.id.repeat_one_imageButton);
        repeat_one_imageButton.setOnClickListener(this);
        repeat_one_imageButton.setHapticFeedbackEnabled(true);
        repeat_one_imageButton.setActivated(MediaPlayerService.isRepeatOne());
        repeat_one_imageButton.setOnTouchListener(new HapticListner());

        // Populate UpcomingPlaylist
        upcomingPlaylistAdapter = new UpcomingPlaylistAdapter(getActivity(), MediaPlayerService.getPlayList());
        upcomingListView = (DynamicListView) rootview.findViewById(R.id.upcomingListview);
        upcomingListView.setAdapter(upcomingPlaylistAdapter);

        upcomingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Tapping an upcoming track asks the service to play it, then drops it from the
            // upcoming list and asks the service to load the next song.
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                serviceIntent.setAction("SetPlayTrackFromOutter");
                // The id is read before the entry is removed two lines below, so the order of
                // these steps matters.
                serviceIntent.putExtra("index", MediaPlayerService.getPlayList().get(position).getId());
                getActivity().startService(serviceIntent);
                MediaPlayerService.getPlayList().remove(position);
                serviceIntent.setAction("LoadNextSong");
                getActivity().startService(serviceIntent);
                // Saved with false, which is also what the swipe handler and displayNowPlaying
                // pass; onClearAll is the only caller here that passes true.
                MediaPlayerService.recordPlayList(false);
            } // onItemClick()
        });

        SwipeDismissListViewTouchListener touchListener =
            new SwipeDismissListViewTouchListener(
                upcomingListView,
                new SwipeDismissListViewTouchListener.DismissCallbacks() {
                    // Every row can be swiped away.
                    public boolean canDismiss(int position) {
                        return true;
                    } // canDismiss(...)

                    // For each swiped row, the track stops being tracked by the service, gets its
                    // swipe count raised and saved, and is removed from the playlist by object
                    // rather than by index.
                    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                        // Positions arrive reverse-sorted, highest first, and each one is read
                        // through the adapter before the matching track is removed from the
                        // playlist.
                        for (int position : reverseSortedPositions) {
                            // Stop tracking song in rotation until next genre/artist is played...
                            MediaPlayerService.removeFromtrackingPlaylists(
                                upcomingPlaylistAdapter.getItem(position).getId(),
                                upcomingPlaylistAdapter.getItem(position).getArtist());
                            // add to timesSwiped
                            upcomingPlaylistAdapter.getItem(position).addTimesSwiped();
                            MediaPlayerService.updateMp3(upcomingPlaylistAdapter.getItem(position));
                            MediaPlayerService.getPlayList().remove(upcomingPlaylistAdapter.getItem(position));
                        } // for(each of the selected playlist numbers to remove)
                        // One refresh and one load request are made after the whole batch of
                        // removals, not once per row.
                        upcomingPlaylistAdapter.notifyDataSetChanged();
                        serviceIntent.setAction("LoadNextSong");
                        getActivity().startService(serviceIntent);
                        MediaPlayerService.recordPlayList(false);
                        MediaPlayerService.setClearAllButton();
                    } // onDismiss(...)
                }); // new SwipeDismissListViewTouchListener(...)

        upcomingListView.setOnTouchListener(touchListener);
        // Setting this scroll listener is required to ensure that during ListView scrolling,
        // we don't look for swipes.
        upcomingListView.setOnScrollListener(touchListener.makeScrollListener());

        upcomingListView.setLongClickable(true);
        upcomingListView.enableDragAndDrop();
        // Long-pressing a row starts dragging it to a new place; drag and drop must be enabled on
        // the line above for startDragging to work.
        upcomingListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                upcomingListView.startDragging(position);
                return true;
            } // onItemLongClick(...)
        });
    } // setupViews()

    /**
     * In album mode the button shows one of three icons, chosen by the service's album play mode.
     * Outside album mode the container gets zero size and is hidden, so it takes no space in the
     * layout.
     */
    private void setupDisplayAlbumMode() {
        // when in album mode
        if(MediaPlayerService.isAlbumMode()){
            // "noRepeat" and "repeatAll" are matched exactly; any other value, including
            // "albumShuffle", shows the album-shuffle icon.
            if(MediaPlayerService.getAlbumPlayMode().equals("noRepeat")){
                repeat_all_imageButton.setImageResource(R.drawable.no_repeat_on_selector);
            } else if(MediaPlayerService.getAlbumPlayMode().equals("repeatAll")){
                repeat_all_imageButton.setImageResource(R.drawable.repeat_all_on_selector);
            } else{
                repeat_all_imageButton.setImageResource(R.drawable.album_shuffle_on_selector);
            }
            // when there is not an album mode
        } else{
            // Zero width and height, not just INVISIBLE, because an INVISIBLE view still takes up
            // layout space.
            repeat_all_layout.setLayoutParams(new LinearLayout.LayoutParams(0,0));
            repeat_all_layout.setVisibility(View.INVISIBLE);
        }
    } // setupDisplayAlbumMode()


    /**
     * Fills the track views from mp3 and restarts the progress updates. A null mp3 leaves all
     * views as they were, and nothing is saved.
     */
    public void displayNowPlaying(final Mp3s mp3) {
        if (mp3 != null) {
            // Each display saves the playlist and the previously-played list through the service.
            MediaPlayerService.recordPlayList(false);
            MediaPlayerService.recordPreviouslyPlayed();

            nowplaying_artist_textView.setText(mp3.getArtist());
            nowplaying_title_textView.setText(mp3.getTitle());
            nowplaying_album_textView.setText(mp3.getAlbum());
            // A year of 0 is treated as missing and shows an empty field instead of "0".
            if (mp3.getYear() != 0) {
                nowplaying_year_textView.setText(String.valueOf(mp3.getYear()));
            } else {
                nowplaying_year_textView.setText("");
            }
            // The duration from the track's own length is shown at once; updateProgressRunnable
            // later overwrites it with the player's duration.
            nowplaying_duration_textView.setText("" + timeConverter.currentDuration(mp3.getLength()));

            // Set before the listener below is replaced, so the listener left from an earlier
            // track fires here with fromUser false, and listViewRating ignores such calls.
            nowPlaying_ratingBar.setRating(mp3.getRating());
            log.info("zzzzzzz Rating: " + nowPlaying_ratingBar.getRating());
            imageLoader.displayImage(mp3.getFilePath(), nowplaying_albumart_imageView);

            // Display progressbar.
            nowplaying_progressBar.setProgress(0);
            // With a maximum of 100, the progress is the percentage that
            // timeConverter.getProgressPercentage returns in updateProgressRunnable.
            nowplaying_progressBar.setMax(100);
            if (MediaPlayerService.getMediaPlayer() != null) {
                updateProgressBar();
            }
            // A new listener is attached on every call, closing over this call's mp3, so user
            // ratings are applied to the track shown last.
            nowPlaying_ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    listViewRating(rating, fromUser, mp3, getActivity());
                } // onRatingChanged(...)
            }); // new RatingBar.OnRatingBarChangeListener()
        } // mp3 != null
    } // displayNowPlaying(...)

    /**
     * Finds the service's own Mp3s object for the rated track and updates it. Ratings that are not
     * from the user are ignored. A rating of exactly 1 first opens a confirmation dialog and then
     * hands the change to the service.
     */
    public void listViewRating(float rating, boolean fromUser, Mp3s mp3, final Context context) {
        log.info("listViewRating()");

        // set rating to the correct Mp3s Object in MediaPlayerService.playList
        Mp3s matchingMp3 = mp3;


        // Looks up by id because the mp3 passed in may be a different object from the one the
        // service holds. It checks the playing track first, then scans the playlist, where the
        // last match wins; with no match, the passed object is used.
        if (mp3.getId() == MediaPlayerService.getPlayTrack().getId()) {
            matchingMp3 = MediaPlayerService.getPlayTrack();
        } else {
            for (int i = 0; i < MediaPlayerService.getPlayList().size(); i++) {
                if (MediaPlayerService.getPlayList().get(i).getId() == mp3.getId()) {
                    matchingMp3 = MediaPlayerService.getPlayList().get(i);
                }
            }
        }
        final Mp3s mp3ToUpdate = matchingMp3;
        // A rating above 1 is saved at once, and the track's play flag is set to "true".
        if (rating > 1 && fromUser == true) {
            mp3ToUpdate.setRatingFromUser(rating);
            //make sure that play is set to true once a rating is made
            mp3ToUpdate.setPlay("true");
            MediaPlayerService.updateMp3(mp3ToUpdate);
        } else if (rating < 1 && fromUser == true) {
            mp3ToUpdate.setRatingFromUser(rating);
            mp3ToUpdate.setPlay("true");
            MediaPlayerService.updateMp3(mp3ToUpdate);
        } else if (rating <= 1 && fromUser == true) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder
                .setTitle(context.getResources().getString(R.string.rating_one_selected))
                .setMessage(context.getResources().getString(R.string.prevent_ever));
            builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    // On OK, the service receives "ZeroRating" with the track id and the chosen
                    // rating; this branch does not change the local object or call updateMp3.
                    public void onClick(DialogInterface dialog, int id) {
                    log.info("OK Was Clicked: " + rating);
                        serviceIntent.setAction("ZeroRating");
                        serviceIntent.putExtra("mp3ID", mp3ToUpdate.getId());
                        serviceIntent.putExtra("Rating", rating);
                        context.startService(serviceIntent);
                    } // onClick(...)
                }); // new DialogInterface.OnClickListener()
            // Cancel closes the dialog without sending anything, so the rating bar keeps showing 1
            // while the stored rating stays as it was.
            builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // do nothing
                    } // onClick(...)
                }); // new DialogInterface.OnClickListener()
            builder.show();
        }
    } // listViewRating(...)


    /**
     * Shows the play icon when the player is not set to play and the pause icon when it is; the
     * button itself always sends the same "Play" action.
     */
    public void setPlaybarPlayButton() {
        log.info("setPlaybarPlayButton");

        if (!MediaPlayerService.getMediaPlayer().getPlayWhenReady()) {
            playbar_play_imageButton.setImageResource(R.drawable.playbar_play_selector);
        } else {
            playbar_play_imageButton.setImageResource(R.drawable.playbar_pause_selector);
        }
    } // setPlaybarPlayButton()

    /**
     * Asks for a name and writes an M3U file of the current track followed by the upcoming tracks.
     * The dialog stays open until a new, non-empty name is given.
     */
    private void onSavePlaylist() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) MainActivity.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View convertView = inflater.inflate(R.layout.save_playlist_layout, null);
        builder.setTitle(R.string.create_playlist);
        builder.setMessage(R.string.playlist_name);
        final EditText input = (EditText) convertView.findViewById(R.id.savePlaylist_editText);
        builder.setView(convertView);
        // The no-op listener is needed so the dialog creates a positive button; the real handler
        // is attached after show().
        builder.setPositiveButton(R.string.save,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // do nothing for setup sake
                } // onClick(...)
            }); //  new DialogInterface.OnClickListener()
        builder.setNegativeButton(R.string.cancel,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                } // onClick(...)
            }); // new DialogInterface.OnClickListener()
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // getButton returns the button only once the dialog has been shown, so this must follow
        // show(). Setting the button's own click listener stops the dialog from closing by itself
        // when the name is rejected.
        Button saveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (input.getText().length() > 0) {
                    // A name already stored in the "Name" column of the "Playlist" table is
                    // rejected with a toast, and the dialog stays open.
                    if (!MediaPlayerService.getMp3DatabaseData().alreadyInDatabase("Playlist", "Name", input.getText().toString())) {
                        log.info("EditText:" + input.getText());
                        ArrayList<String> tempArrayList = new ArrayList<String>();
                        // With no current track, the file holds only the upcoming tracks; with
                        // neither, the list passed to CreateM3U is empty.
                        if (MediaPlayerService.getPlayTrack() != null) {
                            tempArrayList.add(MediaPlayerService.getPlayTrack().getFilePath());
                        }
                        for (Mp3s mp3 : MediaPlayerService.getPlayList()) {
                            tempArrayList.add(mp3.getFilePath());
                        }
                        CreateM3U.createFile(input.getText().toString(), tempArrayList);
                        log.info("M3U file created.");
                        alertDialog.dismiss();
                    } else {
                        Toast.makeText(MainActivity.getContext(),
                            MainActivity.getContext().getString(R.string.already_playlist) + " " + input.getText(),
                            Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(MainActivity.getContext(),R.string.enter_playlist_name, Toast.LENGTH_SHORT).show();
                }
            } // onClick(...)
        }); // new View.OnClickListener()
    } // onSavePlaylist()

    /**
     * Empties the upcoming list, leaves album mode and turns shuffle off. Repeat-one is not
     * changed.
     */
    private void onClearAll() {
        // Each upcoming track is removed from the service's tracking before the list is cleared,
        // because the ids and artists are read from the list entries.
        for( int i =0; i < MediaPlayerService.getPlayList().size(); i++){
            MediaPlayerService.removeFromtrackingPlaylists(
                    MediaPlayerService.getPlayList().get(i).getId(), MediaPlayerService.getPlayList().get(i).getArtist());
        }
        MediaPlayerService.getPlayList().clear();
        upcomingPlaylistAdapter.notifyDataSetChanged();
        // true here, unlike the false passed by every other recordPlayList call in this class.
        MediaPlayerService.recordPlayList(true);
        MediaPlayerService.turnOffAlbumMode();
        // Shuffle is switched off and saved only if it was on, so a clear with shuffle already off
        // writes nothing to the preferences.
        if(MediaPlayerService.isShuffle()){
            MediaPlayerService.setShuffle(false);
            prefEditor.putBoolean("shuffle", MediaPlayerService.isShuffle()).commit();
            repeat_shuffle_imageButton.setActivated(false);
        }
        MediaPlayerService.setClearAllButton();
    } // onClearAll()

    /**
     * Has three outcomes. In album mode it leaves album mode, resets repeat-all and the album play
     * mode, turns shuffle on and requests "LoadNextSongFromAlbum". Otherwise it toggles shuffle,
     * and only turning it on requests "LoadNextSong".
     */
    public void onClickShuffle() {
        log.info("onClickShuffle()");
        if(MediaPlayerService.isAlbumMode()){
            MediaPlayerService.setAlbumMode(false);
            // Each flag is set on the service and then saved with its own commit, so the
            // preferences file matches the service's flags after every step.
            prefEditor.putBoolean("albumMode", false).commit();
            MediaPlayerService.setRepeatAll(false);
            prefEditor.putBoolean("repeatAll", MediaPlayerService.isRepeatAll()).commit();
            repeat_all_imageButton.setActivated(MediaPlayerService.isRepeatAll());
            MediaPlayerService.setAlbumPlayMode("noRepeat");
            prefEditor.putString("albumPlayMode", "noRepeat").commit();
            // Hides the album-mode button in the same zero-size way as setupDisplayAlbumMode.
            repeat_all_layout.setLayoutParams(new LinearLayout.LayoutParams(0,0));
            repeat_all_layout.setVisibility(View.INVISIBLE);
            MediaPlayerService.setShuffle(true);
            prefEditor.putBoolean("shuffle", MediaPlayerService.isShuffle()).commit();
            repeat_shuffle_imageButton.setActivated(true);
            serviceIntent.setAction("LoadNextSongFromAlbum");
            getActivity().startService(serviceIntent);
        } else if( MediaPlayerService.isShuffle() ){
            MediaPlayerService.setShuffle(false);
            prefEditor.putBoolean("shuffle", MediaPlayerService.isShuffle()).commit();
            repeat_shuffle_imageButton.setActivated(false);
        } else {
            MediaPlayerService.setShuffle(true);
            prefEditor.putBoolean("shuffle", MediaPlayerService.isShuffle()).commit();
            repeat_shuffle_imageButton.setActivated(true);
            serviceIntent.setAction("LoadNextSong");
            getActivity().startService(serviceIntent);
        }

    } // onClickShuffle()

    /**
     * Does nothing outside album mode. Inside it, each tap moves to the next mode in the cycle
     * noRepeat, repeatAll, albumShuffle, then back to noRepeat, saving the mode and the matching
     * repeatAll flag.
     */
    public void onClickRepeatAll() {
        log.info("onClickRepeatAll()");
        if(MediaPlayerService.isAlbumMode()){
            if(MediaPlayerService.getAlbumPlayMode().equals("noRepeat")){
                MediaPlayerService.setAlbumPlayMode("repeatAll");
                prefEditor.putString("albumPlayMode", "repeatAll").commit();
                MediaPlayerService.setRepeatAll(true);
                prefEditor.putBoolean("repeatAll", MediaPlayerService.isRepeatAll()).commit();
                // Only the move to repeatAll asks the service to load the next song.
                serviceIntent.setAction("LoadNextSong");
                getActivity().startService(serviceIntent);
                repeat_all_imageButton.setImageResource(R.drawable.repeat_all_on_selector);
            } else if(MediaPlayerService.getAlbumPlayMode().equals("repeatAll")){
                MediaPlayerService.setAlbumPlayMode("albumShuffle");
                prefEditor.putString("albumPlayMode", "albumShuffle").commit();
                MediaPlayerService.setRepeatAll(false);
                prefEditor.putBoolean("repeatAll", MediaPlayerService.isRepeatAll()).commit();
                // Moving to albumShuffle asks the service to shuffle the album; the adapter is not
                // refreshed here.
                MediaPlayerService.shuffleAlbum();
                repeat_all_imageButton.setImageResource(R.drawable.album_shuffle_on_selector);
            } else{
                MediaPlayerService.setAlbumPlayMode("noRepeat");
                prefEditor.putString("albumPlayMode", "noRepeat").commit();
                MediaPlayerService.setRepeatAll(false);
                prefEditor.putBoolean("repeatAll", MediaPlayerService.isRepeatAll()).commit();
                log.info("SortByTrack");
                // Going back to noRepeat puts the playlist back into track order in place and then
                // refreshes the list.
                Collections.sort(MediaPlayerService.getPlayList(), new Sorter.SortByTrack());
                upcomingPlaylistAdapter.notifyDataSetChanged();
                repeat_all_imageButton.setImageResource(R.drawable.no_repeat_on_selector);
            }

        }
    } // onClickRepeatAll()

    public void onClickRepeatOne() {
        log.info("onClickRepeatOne()");

        // Flips the flag, saves it and mirrors it on the button; both branches differ only in the
        // value set.
        if( MediaPlayerService.isRepeatOne() ) {
            MediaPlayerService.setRepeatOne(false);
            prefEditor.putBoolean("repeatOne", MediaPlayerService.isRepeatOne()).commit();
            repeat_one_imageButton.setActivated(MediaPlayerService.isRepeatOne());
        } else{
            MediaPlayerService.setRepeatOne(true);
            prefEditor.putBoolean("repeatOne", MediaPlayerService.isRepeatOne()).commit();
            repeat_one_imageButton.setActivated(MediaPlayerService.isRepeatOne());
        }
    } // onClickRepeatOne()

    /**
     * Removes any pending run before posting a new one, so repeated calls keep a single chain of
     * updates instead of stacking several 100 ms loops.
     */
    public void updateProgressBar() {
        log.info("updateProgressBar()");

        statusUpdateHandler.removeCallbacks(updateProgressRunnable);
        statusUpdateHandler.postDelayed(updateProgressRunnable, 100);
    } // updateProgressBar()

    /**
     * Reads the player's duration and position, updates both time labels and the seek bar, then
     * posts itself again 100 ms later. It keeps running until removeCallbacks is called. Without a
     * player both values stay 0.
     */
    private Runnable updateProgressRunnable = new Runnable() {
        public void run() {
            long totalDuration = 0;
            long currentDuration = 0;
            if( MediaPlayerService.getMediaPlayer() != null) {
                totalDuration = MediaPlayerService.getMediaPlayer().getDuration();
                currentDuration = MediaPlayerService.getMediaPlayer().getCurrentPosition();
            } // if media player is not null
            // Both labels are assigned in setupViews, so a non-null duration label means the
            // current-position label is set as well.
            if( nowplaying_duration_textView != null){
                nowplaying_duration_textView.setText(""+ timeConverter.currentDuration(totalDuration));
                nowplaying_current_duration_textView.setText("" + timeConverter.currentDuration(currentDuration) );
            } // if duration timeView is not null
            if( timeConverter != null) {
                // Cast to int for setProgress; with a maximum of 100 set in displayNowPlaying, the
                // value is a percentage of the track.
                int progress = (int) (timeConverter.getProgressPercentage(currentDuration, totalDuration));
                nowplaying_progressBar.setProgress(progress);
            } // if there is a time
            // Reposting at the end makes this a repeating loop; updates stop only through the
            // removeCallbacks calls in the seek bar callbacks, updateProgressBar and onDestroy.
            statusUpdateHandler.postDelayed(this, 100);
        } // run()
    }; // new Runnable()

    /**
     * Left empty: seeking happens once, in onStopTrackingTouch, not on every change while
     * dragging.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
    } // onProgressChanged(...)

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        log.info("onStartTrackingTouch(...)");

        // Stops the periodic updates so they do not move the thumb back while the user drags it.
        statusUpdateHandler.removeCallbacks(updateProgressRunnable);
    } // onStartTrackingTouch(...)

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        log.info("onStopTrackingTouch(...)");

        // Converts the released thumb position back into a player position, seeks there and
        // restarts the updates. Without a track or a player, the bar is reset to 0 and the updates
        // are not restarted.
        if( MediaPlayerService.getPlayTrack() != null && MediaPlayerService.getMediaPlayer() != null ){
            statusUpdateHandler.removeCallbacks(updateProgressRunnable);
            long totalDuration = MediaPlayerService.getMediaPlayer().getDuration();
            // progressToSeekBar turns the 0–100 progress back into a position in the same units as
            // the player's getDuration.
            long currentPosition = timeConverter.progressToSeekBar(seekBar.getProgress(), totalDuration);
            MediaPlayerService.getMediaPlayer().seekTo(currentPosition);
            updateProgressBar();
        } else{
            nowplaying_progressBar.setProgress(0);
        } // if there is a track and a media player.
    } // onStopTrackingTouch(...)

    @Override
    public void onClick(View view) {
        log.info("onClick(...)");

        // Mode and playlist buttons are handled by the methods above; the five playbar buttons
        // only send an action to the service and leave the play icon to setPlaybarPlayButton.
        switch (view.getId()) {
            case R.id.save_playlist_imageButton: {
                onSavePlaylist();
                break;
            } // R.id.save_playlist_imageButton
            case R.id.clear_all_imageButton: {
                onClearAll();
                break;
            } // R.id.clear_all_imageButton
            case R.id.repeat_shuffle_imageButton: {
                onClickShuffle();
                break;
            } // R.id.repeat_shuffle_imageButton
            case R.id.repeat_all_imageButton: {
                onClickRepeatAll();
                break;
            }
            case R.id.repeat_one_imageButton: {
                onClickRepeatOne();
                break;
            } // R.id.repeat_one_imageButton
            case R.id.imageButton_playbar_last: {
                serviceIntent.setAction("Previous");
                getActivity().startService(serviceIntent);
                break;
            }
            case R.id.playbar_backward_imageButton: {
                serviceIntent.setAction("Backward");
                getActivity().startService(serviceIntent);
                break;
            } // R.id.playbar_backward_imageButton
            case R.id.playbar_play_imageButton: {
                serviceIntent.setAction("Play");
                getActivity().startService(serviceIntent);
                break;
            } // R.id.playbar_play_imageButton
            case R.id.playbar_forward_imageButton: {
                serviceIntent.setAction("Forward");
                getActivity().startService(serviceIntent);
                break;
            } // R.id.playbar_forward_imageButton
            case R.id.imageButton_playbar_next: {
                serviceIntent.setAction("NextTrack");
                getActivity().startService(serviceIntent);
                break;
            }
        } // switch(...)
    } // onClick(...)

    /**
     * Unlike onClickShuffle, sets the requested state directly and leaves album mode alone; the
     * value given is saved in both cases.
     */
    public void setShuffle(boolean shuffle) {
        log.info("setShuffle()");
        if (shuffle) {
            MediaPlayerService.setShuffle(true);
            repeat_shuffle_imageButton.setActivated(true);
            // Associated changes to the MediaPlayerService to effect the shuffle.
            serviceIntent.setAction("LoadNextSong");
            getActivity().startService(serviceIntent);
        } else {
            MediaPlayerService.setShuffle(false);
            repeat_shuffle_imageButton.setActivated(false);
        } // if...else() statement
        prefEditor.putBoolean("shuffle", shuffle).commit();
    } // setShuffle()

    /**
     * Puts the screen into album mode: play mode noRepeat, shuffle off, album mode on, all saved,
     * then shows the album-mode button at its natural size and saves the playlist through the
     * service.
     */
    public void setAlbumModeStyle(){
        log.info("setAlbumModeStyle()");
        MediaPlayerService.setAlbumPlayMode("noRepeat");
        prefEditor.putString("albumPlayMode", "noRepeat").commit();
        repeat_all_imageButton.setImageResource(R.drawable.no_repeat_on_selector);
        MediaPlayerService.setShuffle(false);
        prefEditor.putBoolean("shuffle", false).commit();
        repeat_shuffle_imageButton.setActivated(false);
        MediaPlayerService.setAlbumMode(true);
        prefEditor.putBoolean("albumMode", true).commit();
        upcomingPlaylistAdapter.notifyDataSetChanged();
        // WRAP_CONTENT undoes the zero-size params set by setupDisplayAlbumMode, onClickShuffle
        // and turnAlbumModeOff; making the view visible alone would leave it at zero size.
        repeat_all_layout.setLayoutParams(
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        repeat_all_layout.setVisibility(View.VISIBLE);
        MediaPlayerService.recordPlayList(false);
        MediaPlayerService.recordPreviouslyPlayed();
    } // setAlbumModeStyle()

    /**
     * Static, so it can be called without a fragment instance, but it relies on prefEditor having
     * been set in onCreateView. Flags are reset and saved whenever album mode is on, while views
     * are changed only when the service reports the fragment as active.
     */
    public static void turnAlbumModeOff(){
        if( MediaPlayerService.isAlbumMode() ){
            MediaPlayerService.setAlbumMode(false);
            prefEditor.putBoolean("albumMode", false).commit();
            MediaPlayerService.setRepeatAll(false);
            prefEditor.putBoolean("repeatAll", MediaPlayerService.isRepeatAll()).commit();
            MediaPlayerService.setAlbumPlayMode("noRepeat");
            prefEditor.putString("albumPlayMode", "noRepeat").commit();
            // The flag is set in onResume and cleared in onPause, so the static view references
            // are touched only while this screen is resumed.
            if( MediaPlayerService.isNowPlayingFragmentActive() ) {
                repeat_all_layout.setLayoutParams(new LinearLayout.LayoutParams(0,0));
                repeat_all_layout.setVisibility(View.INVISIBLE);
                repeat_all_imageButton.setActivated(MediaPlayerService.isRepeatAll());
            }
        }
    }

    /**
     * Getters & Setters methods.
     */

    public static UpcomingPlaylistAdapter getUpcomingPlaylistAdapter() {
        log.info("getUpcomingPlaylistAdapter()");
        return upcomingPlaylistAdapter;
    }

    public static void setHowManyPreviousTracks(int howManyPreviousTracks) {
        log.info("setHowManyPreviousTracks(...)");
        MediaPlayerService.setHowManyPreviousTracks(howManyPreviousTracks);
    }

    public ImageButton getPlaybar_play_imageButton() {
        log.info("getPlaybar_play_imageButton()");
        return playbar_play_imageButton;
    }

    public ImageButton getRepeat_all_imageButton() {
        log.info("getRepeat_all_imageButton()");
        return repeat_all_imageButton;
    }

    public LinearLayout getRepeat_all_layout() {
        log.info("getRepeat_all_layout()");
        return repeat_all_layout;
    }

    public ImageButton getRepeat_shuffle_imageButton() {
        log.info("getRepeat_shuffle_imageButton()");
        return repeat_shuffle_imageButton;
    }

    public ListView getUpcomingListView(){
        log.info("getUpcomingListView()");
        return upcomingListView;
    }
    /**
     * Each button is checked for null because this can be called before setupViews has assigned
     * them.
     */
    public void disablePlaybarButtons(){
        log.info("disablePlaybarButtons()");

        if( playbar_last_imageButton != null ) {
            playbar_last_imageButton.setEnabled(false);
            playbar_last_imageButton.setClickable(false);
        }
        if( playbar_backward_imageButton != null ) {
            playbar_backward_imageButton.setEnabled(false);
            playbar_backward_imageButton.setClickable(false);
        }
        if( playbar_play_imageButton != null ) {
            playbar_play_imageButton.setEnabled(false);
            playbar_play_imageButton.setClickable(false);
        }
        if( playbar_forward_imageButton != null ) {
            playbar_forward_imageButton.setEnabled(false);
            playbar_forward_imageButton.setClickable(false);
        }
        if( playbar_next_imageButton != null ){
            playbar_next_imageButton.setEnabled(false);
            playbar_next_imageButton.setClickable(false);
        }

    } // disablePlaybarButtons

    /**
     * Mirrors disablePlaybarButtons with the same null checks.
     */
    public void enablePlaybarButtons(){
        log.info("enablePlaybarButtons()");

        if( playbar_last_imageButton != null ) {
            playbar_last_imageButton.setEnabled(true);
            playbar_last_imageButton.setClickable(true);
        }
        if( playbar_backward_imageButton != null ) {
            playbar_backward_imageButton.setEnabled(true);
            playbar_backward_imageButton.setClickable(true);
        }
        if( playbar_play_imageButton != null ) {
            playbar_play_imageButton.setEnabled(true);
            playbar_play_imageButton.setClickable(true);
        }
        if( playbar_forward_imageButton != null ) {
            playbar_forward_imageButton.setEnabled(true);
            playbar_forward_imageButton.setClickable(true);
        }
        if( playbar_next_imageButton != null ){
            playbar_next_imageButton.setEnabled(true);
            playbar_next_imageButton.setClickable(true);
        }


    }// enablePlaybarButtons

    public ImageButton getClear_all_imageButton() {
        log.info("getClear_all_imageButton()");
        return clear_all_imageButton;
    }

    public ImageButton getSave_playlist_imageButton() {
        log.info("getSave_playlist_imageButton()");
        return save_playlist_imageButton;
    }

    /**
     * Saves the playlists, stops the progress loop, then either restarts the notification if the
     * player is set to play or cancels all of the service's notifications.
     */
    @Override
    public void onDestroy() {
        log.info("onDestroy()");

        MediaPlayerService.recordPlayList(false);
        MediaPlayerService.recordPreviouslyPlayed();
        // Removing the callback here stops the Runnable from reposting itself after the fragment
        // is gone.
        statusUpdateHandler.removeCallbacks(updateProgressRunnable);
        if(MediaPlayerService.getMediaPlayer().getPlayWhenReady()){
            serviceIntent.setAction("NotificationPlay");
            getActivity().startService(serviceIntent);
        } else{
            MediaPlayerService.getNotificationManager().cancelAll();
        }
        super.onDestroy();
    }

    /**
     * Answers the "com.peltera.UI_ACTIVE" broadcast with UI_IS_ACTIVE. It is registered in onResume
     * and removed in onPause, so it answers only while the fragment is resumed. A sender can read
     * the code back only from an ordered broadcast.
     */
    private BroadcastReceiver uiActiveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log.info("uiActiveReceiver - onReceive()");

            // The code is set for every broadcast that matches the filter, whatever its extras.
            setResultCode(UI_IS_ACTIVE);
        } // onReceive(...)
    }; // new BroadcastReceiver()
} // NowPlayingFragment()
