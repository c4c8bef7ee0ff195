/*
 * An Android service that holds the music player, the upcoming queue, the play history and the
 * repeat-tracking lists in static fields. Screens call its static methods directly, while
 * notification buttons, headset clicks and other components reach it through start intents handled
 * by onStartCommand. onCreate restores the saved track, queue and history from shared preferences,
 * builds the player paused at the saved position, and registers media button, call and audio focus
 * listeners. nextTrack, previousTrack and setPlayTrackFromOutter move tracks between queue and
 * history, record play statistics through trackData and updateMp3, and save the lists back as
 * comma-joined ids. Player state events drive end-of-track handling, notification refreshes and
 * the now-playing screen's playbar.
 */
package com.peltera.shuffleemup.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.beaglebuddy.mp3.MP3;
import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.activities.MainActivity;
import com.peltera.shuffleemup.activities.Splash;
import com.peltera.shuffleemup.data.Mp3s;
import com.peltera.shuffleemup.database.Mp3DatabaseData;
import com.peltera.shuffleemup.player.ExtractorRendererBuilder;
import com.peltera.shuffleemup.player.ShuffleEmUpPlayer;
import com.peltera.shuffleemup.receivers.RemoteControlReceiver;
import com.peltera.shuffleemup.utilities.CloudBackedSharedPreferences;
import com.peltera.shuffleemup.utilities.ConfigureLog4J;
import com.peltera.shuffleemup.utilities.ImageLoader;
import com.peltera.shuffleemup.utilities.Log4jExceptionHandler;
import com.peltera.shuffleemup.utilities.ParsePlaylist;
import com.peltera.shuffleemup.utilities.ShuffleEmUp;
import com.peltera.shuffleemup.utilities.ShuffleEmUpRating;
import com.peltera.shuffleemup.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.audio.mp3.MP3AudioHeader;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

/**
 * Nearly all state is static, so it outlives a single service instance and is read and changed
 * directly by screens and helpers through the static methods. onCreate reassigns most of it on
 * each start, while remoteControlClient is created only while it is null. Screen updates go
 * through MainActivity's now-playing fragment, mostly guarded by nowPlayingFragmentActive.
 */
public class MediaPlayerService extends Service  {

    // Logger
    private static final Logger log = Logger.getLogger(MediaPlayerService.class.getSimpleName());

    // Configure Log4j
    private ConfigureLog4J configureLog4J = new ConfigureLog4J();

    // Music Player Objects
    private static Notification notification;
    /**
     * One RemoteViews layout shared by the play and pause updates: they change its button image
     * and texts in place and rebuild the notification from it, so the last art and texts stay
     * until replaced.
     */
    private static RemoteViews notificationView;
    /**
     * Kept from setupNotification and reused by every rebuild; each rebuild calls
     * extend(wearableExtender) again before build().
     */
    private static NotificationCompat.Builder builder;
    private static NotificationCompat.WearableExtender wearableExtender;
    private static NotificationCompat.Action wearableActionPlay;
    private static NotificationCompat.Action wearableActionNext;
    private static NotificationCompat.Action wearableActionPrevious;
    /**
     * Fires the Play start action, which onStartCommand turns into play(playTrack), a play/pause
     * toggle; both the layout button and the wearable action use it.
     */
    private static PendingIntent playPendingIntent;
    private static NotificationManager notificationManager;
    /**
     * Replaced by a new instance for each track in prepareMp3, which releases the old one and
     * calls initMusicPlayer; the state listener is attached to each new instance there.
     */
    private static ShuffleEmUpPlayer mediaPlayer;
    /**
     * Set by setPlayTrack from the current track's path and read by initMusicPlayer when it builds
     * the renderer, so setPlayTrack has to run before a track is prepared or the previous file is
     * loaded again.
     */
    private static Uri contentUri;
    private static String userAgent = "ShuffleEmUp";
    /**
     * Step in milliseconds for forward() and backward().
     */
    private long seekForwardTime = 3000; // 3 second
    private long seekBackwardTime = 3000; // 3 second
    /**
     * True only while a call paused music that was playing, so the return to idle resumes playback
     * but leaves music the user paused alone.
     */
    private boolean isPausedInCall = false;
    /**
     * Mirrors the call state kept by phoneListener; the HeadsetPlay action is ignored while it is
     * false.
     */
    private static boolean phoneIdle;

    // Media Player Objects
    private static ShuffleEmUp shuffleEmUp;
    /**
     * Upcoming queue; index 0 is the next track nextTrack takes and removes. Saved to prefs as
     * comma-joined ids by recordPlayList.
     */
    private static ArrayList<Mp3s> playList;
    /**
     * Play history in order, oldest at index 0. trackPreviouslyPlayed appends the current track as
     * the last entry, which is why previousTrack looks at the second-to-last entry.
     */
    private static ArrayList<Mp3s> previousPlayed;
    /**
     * Recently chosen ids for repeat tracking, newest at index 0, capped at maxTrackRepeat by
     * addToPlayList and saved under entirePlayList.
     */
    private static ArrayList<Long> entirePlayList;
    /**
     * Artist names of recently chosen songs, newest first, capped at maxArtistRepeat; names
     * repeat, as one entry is added per chosen song.
     */
    private static ArrayList<String> pastArtistPlayList;
    /**
     * Most of these are restored from sharedPrefs in setupFields. playedTillEnd and
     * progressSkipped tell nextTrack that the finishing track's statistics were already handled,
     * so it skips recording an incomplete play.
     */
    private static boolean shuffle, repeatOne = false, repeatAll = false, playedTillEnd, progressSkipped = false, albumMode = false, mediaPlayerServiceAlreadyActive, startUp, firstShuffle;
    private static boolean showPreviousTracks;
    /**
     * The current track. setPlayTrack replaces it only when the file at its path exists, so it can
     * remain the previous track after a failed switch.
     */
    private static Mp3s playTrack;
    private static BackupManager backupManager;
    /**
     * History entries kept in addition to the current track; 0 while previous tracks are hidden.
     */
    private static int howManyPreviousTracks;

    // FRAGMENT STATES
    private static boolean aboutFragmentActive = false, albumFragmentActive = false, albumListFragmentActive = false,
            artistListFragmentActive = false, fileBrowserFragmentActive = false, genreFragmentActive = false, nowPlayingFragmentActive = false,
            queueFragmentActive = false, settingsFragmentActive = false, songFragmentActive = false,
            playlistsFragmentActive = false, playlistsSongsFragmentActive = false, searchFragmentActive = false;
    /**
     * Caps for the recent-id and recent-artist lists; at the cap addToPlayList drops the oldest
     * entry before adding.
     */
    private static int maxTrackRepeat = 200;
    private static int maxArtistRepeat = 50;
    /**
     * Holds noRepeat by default; nextTrack checks for albumShuffle when the queue runs out.
     */
    private static String albumPlayMode;
    /**
     * Application context, set in setupFields and used by static methods that have no service
     * instance at hand.
     */
    private static Context context;
    /**
     * Action of the ordered broadcast isUiActive sends; a receiver that answers with a positive
     * result code marks the UI as active.
     */
    public final static String UI_ACTIVE = "com.peltera.UI_ACTIVE";
    /**
     * Last answer to that broadcast; isUiActive returns it before its own broadcast has been
     * answered.
     */
    private static boolean uiActive;

    // Shared Prefs Objects
    public static final int SERVICE_IS_ACTIVE = 1;
    private static SharedPreferences settingPrefs;
    private static SharedPreferences.Editor settingsEditor;
    private static SharedPreferences sharedPrefs;
    /**
     * Writes go through the CloudBackedSharedPreferences wrapper built around sharedPrefs in
     * setupFields, while reads go to sharedPrefs itself.
     */
    private static SharedPreferences.Editor prefEditor;

    private static ImageLoader imageLoader;
    /**
     * Opened in setupFields and closed in onDestroy; track lookups and statistic writes go through
     * it.
     */
    private static Mp3DatabaseData mp3DatabaseData;
    private static Intent serviceIntent;

    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    private static AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener;
    /**
     * Created while null and registered with the audio manager; it carries the lock-screen
     * metadata written by updateRemoteControlClientMetadata.
     */
    private static RemoteControlClient remoteControlClient;
    /**
     * Music stream volume saved by fadeMusic when focus is lost and put back when it returns.
     */
    private static int currentVolume;

    /**
     * Kinds of play event that trackData records.
     */
    private static final String PRESSED = "pressed";
    private static final String COMPLETE = "complete";
    private static final String INCOMPLETE = "incomplete";
    private static final String REPEAT = "repeat";
    private ComponentName remoteControlResponder;
    /**
     * Ordered broadcast that serviceActiveReceiver answers, letting a sender learn from the result
     * code whether the service runs.
     */
    private final IntentFilter serviceActiveIntentFilter = new IntentFilter("com.peltera.SERVICE_ACTIVE");
    /**
     * Set once focus is granted, so requestAudioFocus asks the system only while it is false;
     * abandonAudioFocus clears it.
     */
    private boolean audioFocusGranted = false;

    /**
     * Milliseconds: a headset click within CLICK_DELAY of the previous one adds to the click
     * count, and CLICK_OVER is how long after the first click the count is acted on.
     */
    static final long CLICK_DELAY = 500;
    static final long CLICK_OVER = 2000;
    /**
     * Times of the two latest headset clicks in milliseconds since the epoch; currentClick starts
     * at class load time.
     */
    static long lastClick = 0;
    static long currentClick = System.currentTimeMillis();
    /**
     * Starts at 1 for the first click of a burst and is reset to 1 after the delayed action runs.
     */
    static int clickCount = 1;
    /**
     * True while no delayed action is pending, so only the first click of a burst schedules one.
     */
    private boolean callButtonClick = true;
    private String action;
    private String mp3Path;

    /**
     * Steps run in dependency order: setupFields opens the prefs and database the later steps
     * read; the saved track is set before the player is built so contentUri points at it; startup
     * needs both the player and that track; the focus listener exists before focus is requested;
     * and the notification objects exist before a later start command updates them.
     */
    @Override
    public void onCreate() {
        configureLog4J.configure();
        // Uncaught exceptions on threads without their own handler go to the Log4j handler.
        Thread.setDefaultUncaughtExceptionHandler(new Log4jExceptionHandler(this));
        log.info("onCreate()");
        setupFields();
        setPreviousPlaytrack();
        loadPlayList();
        setPreviouslyPlayedAmount();
        initMusicPlayer();
        startup();
        setupReceivers();
        setupAudioFocusListener();
        requestAudioFocus();
        setupNotification();
        phoneListener();
    }

    /**
     * No binding; other components start the service with an action or call its static methods.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    private void setupFields() {
        context = getApplicationContext();
        // Two files: the default preferences file for the package, as PreferenceManager names it,
        // and the player's own state such as queue, history, modes and saved position.
        settingPrefs = getSharedPreferences("com.peltera.shuffleemup_preferences", Context.MODE_PRIVATE);
        sharedPrefs = getSharedPreferences("ShuffleEmUp_Prefs", Context.MODE_PRIVATE);

        // Backup Manager
        backupManager = new BackupManager(this);

        // Both editors come from wrappers that pair a preferences file with the backup manager;
        // onDestroy calls dataChanged so the backup system learns of changes.
        CloudBackedSharedPreferences cloudSettingPreferences = new CloudBackedSharedPreferences(settingPrefs, backupManager);
        CloudBackedSharedPreferences cloudSharedPreferences = new CloudBackedSharedPreferences(sharedPrefs, backupManager);

        settingsEditor = cloudSettingPreferences.edit();
        prefEditor = cloudSharedPreferences.edit();

        mp3DatabaseData = new Mp3DatabaseData(this);
        mp3DatabaseData.open();
        // Fresh empty lists on each create; loadPlayList refills them from the saved strings
        // afterwards.
        playList = new ArrayList<>();
        previousPlayed = new ArrayList<>();
        entirePlayList = new ArrayList<>();
        pastArtistPlayList = new ArrayList<>();
        // Restored playback flags; the defaults apply on a first run.
        playedTillEnd = sharedPrefs.getBoolean("playedTillEnd", false);
        progressSkipped = sharedPrefs.getBoolean("progressSkipped", false);
        albumMode = sharedPrefs.getBoolean("albumMode", false);
        shuffle = sharedPrefs.getBoolean("shuffle", false);
        repeatAll = sharedPrefs.getBoolean("repeatAll", false);
        repeatOne = sharedPrefs.getBoolean("repeatOne", false);
        albumPlayMode = sharedPrefs.getString("albumPlayMode", "noRepeat");
        showPreviousTracks = settingPrefs.getBoolean("previousPlaylistTracks", true);

        // Set on every create and cleared by prepareMp3 once the saved position has been restored,
        // so only the first matching prepared track resumes mid-way.
        startUp = true;

        firstShuffle = sharedPrefs.getBoolean("firstShuffle", true);
        mediaPlayerServiceAlreadyActive = sharedPrefs.getBoolean("mediaPlayerServiceAlreadyActive", true);

        shuffleEmUp = new ShuffleEmUp();
        imageLoader = new ImageLoader(context);

    }

    /**
     * Starts ScanFilesOnPhoneService with the Scan action.
     */
    private void scanForMusic() {
        Intent scanIntent = new Intent(getApplicationContext(), ScanFilesOnPhoneService.class);
        scanIntent.setAction("Scan");
        startService(scanIntent);
    }

    /**
     * With history hidden, the list is emptied. Otherwise it keeps howManyPreviousTracks + 1
     * entries, because the current track is stored as the last one. Example: the default of 5
     * allows 6 entries. The oldest entries, at index 0, go first.
     */
    public static void setPreviouslyPlayedAmount() {
        // Does nothing while the history list has not been created yet.
        if (previousPlayed != null) {
            if (!showPreviousTracks) {
                howManyPreviousTracks = 0;
                while (previousPlayed.size() > howManyPreviousTracks) {
                    previousPlayed.remove(0);
                }
            } else {
                howManyPreviousTracks = settingPrefs.getInt("howManyPreviousTracks", 5);
                while (previousPlayed.size() > howManyPreviousTracks + 1) {
                    previousPlayed.remove(0);
                }
            }
        }
    }

    public static void setPreviousPlaytrack() {
        // nowPlayingSong is written by trackPreviouslyPlayed, and 0 means no track was saved. This
        // runs before loadPlayList, so queue and history are still empty and the saves inside
        // setPlayTrack skip them, leaving the saved strings intact.
        if (sharedPrefs.getLong("nowPlayingSong", 0) != 0) {
            setPlayTrack(mp3DatabaseData.getMp3(sharedPrefs.getLong("nowPlayingSong", 0)));
        }
    }

    /**
     * Loads the restored track into the player, paused at its saved position; prepareMp3 does the
     * seek because startUp is still true here.
     */
    private void startup() {
        if (startUp) {
            log.info("StartUp");
            // With no saved track or no player there is nothing to prepare, and the service waits
            // for a command.
            if (mediaPlayer != null && playTrack != null) {
                loadSongToPlay(playTrack);
                mediaPlayerServiceAlreadyActive = true;
                prefEditor.putBoolean("mediaPlayerServiceAlreadyActive", true).commit();
            }
        }
    }

    private void setupReceivers() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        remoteControlResponder = new ComponentName(getPackageName(), RemoteControlReceiver.class.getName());
        // Hardware media button presses go to the RemoteControlReceiver component.
        audioManager.registerMediaButtonEventReceiver(remoteControlResponder);

        // RemoteControlClient exists from API 14; older devices keep only the media button
        // receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // still need to create a RemoteControlClient if it doesn't exist.
            if (remoteControlClient == null) {
                // build the PendingIntent for the remote control client
                Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setComponent(remoteControlResponder);
                // Media button presses routed through the client arrive as a broadcast to the same
                // receiver component.
                PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(context, 0, mediaButtonIntent, 0);
                // create the client
                remoteControlClient = new RemoteControlClient(mediaPendingIntent);
                // register the client
                audioManager.registerRemoteControlClient(remoteControlClient);
            }
            // Declares which transport buttons the lock screen offers; the flags are set again on
            // each create even when the client is reused.
            remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                    RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                    RemoteControlClient.FLAG_KEY_MEDIA_STOP |
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                    RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
            );
        }

        // Unregistered in onDestroy.
        registerReceiver(serviceActiveReceiver, serviceActiveIntentFilter);

    }

    /**
     * Sets result code 1 on the ordered SERVICE_ACTIVE broadcast; a final result left at the
     * sender's initial code means no running service answered.
     */
    private BroadcastReceiver serviceActiveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log.info("serviceActiveReceiver - onReceive()");
            setResultCode(SERVICE_IS_ACTIVE);
        }
    };

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static void updateRemoteControlClientMetadata() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && remoteControlClient != null) {
            RemoteControlClient.MetadataEditor editor = remoteControlClient.editMetadata(true);
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, playTrack.getAlbum());
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, playTrack.getArtist());
            editor.putString(MediaMetadataRetriever.METADATA_KEY_GENRE, playTrack.getGenre());
            editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, playTrack.getTitle());
            editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, playTrack.getLength());
            editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, imageLoader.getBitmap(playTrack.getFilePath()));
            editor.apply();
        }
    }

    /**
     * Builds a player for the file in contentUri and attaches the state listener that drives
     * end-of-track handling; it does not prepare or start playback.
     */
    public static void initMusicPlayer() {
        log.info("initMusicPlayer");
        try {
            mediaPlayer = new ShuffleEmUpPlayer(new ExtractorRendererBuilder(context, userAgent, contentUri));
        } catch (Exception e) {
            e.printStackTrace();
            log.error("Error:", e);
        }

        mediaPlayer.addListener(new ShuffleEmUpPlayer.Listener() {

            @Override
            public void onStateChanged(boolean playWhenReady, int playbackState) {
                log.info("onPlayerStateChanged: " + playbackState + ", playWhenReady: " + playWhenReady);
                // 5 = ended
                if (ShuffleEmUpPlayer.STATE_ENDED == playbackState) {
                    log.info("onPlayerStateChanged - Ended");
                    // Set before nextTrack, which clears it for the track that starts next.
                    setProgressSkipped(true);
                    prefEditor.putBoolean("progressSkipped", progressSkipped);
                    if (playTrack != null) {
                        if (isRepeatOne()) {
                            mediaPlayer.seekTo(0);
                            disablePlaybarButtons();
                            trackData(REPEAT, playTrack);
                        } else {
                            trackData(COMPLETE, playTrack);
                            nextTrack();
                        }
                    }
                // 4 = ready
                } else if (ShuffleEmUpPlayer.STATE_READY == playbackState) {
                    log.info("onPlayerStateChanged - Ready");
                    enablePlaybarButtons();
                }
                // Each state change while play-when-ready is set refreshes the notification and
                // lock-screen metadata.
                if (playWhenReady) {
                    setNotificationPlay();
                    updateRemoteControlClientMetadata();
                }
                // Keeps the now-playing screen's play/pause button in step with the player.
                if (nowPlayingFragmentActive) {
                    MainActivity.getNowPlayingFragment().setPlaybarPlayButton();
                }
            }

            @Override
            public void onVideoSizeChanged(int width, int height,
                                           int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            }

            @Override
            public void onError(Exception e) {
                // A track that fails to play is announced by artist and title and skipped through
                // nextTrack, which records it as incomplete unless a flag says its statistics were
                // already handled.
                log.info("onPlayerError(...)");
                log.error("Error", e);
                if (playTrack != null) {
                    Toast.makeText(context, context.getString(R.string.track_error) + playTrack.getArtist() + " - " + playTrack.getTitle(), Toast.LENGTH_SHORT).show();
                }
                enablePlaybarButtons();
                nextTrack();
            }

        });

    }

    private void phoneListener() {
        log.info("phoneListener() - Starting telephony");
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // The call state is read once at start so isPhoneIdle is right before the first callback
        // arrives.
        int callState = telephonyManager.getCallState();

        if (callState == TelephonyManager.CALL_STATE_IDLE) {
            log.info("Call State Idle");
            phoneIdle = true;
        } else {
            log.info("Call State False");
            phoneIdle = false;
        }

        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    // Ringing and an active call pause playback only when it is playing, and mark
                    // it so the return to idle resumes it.
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        phoneIdle = false;
                        if (mediaPlayer != null) {
                            if (mediaPlayer.getPlayWhenReady()) {
                                pause();
                                isPausedInCall = true;
                            }
                        }
                        break;

                    case TelephonyManager.CALL_STATE_RINGING:
                        phoneIdle = false;
                        if (mediaPlayer != null) {
                            if (mediaPlayer.getPlayWhenReady()) {
                                pause();
                                isPausedInCall = true;
                            }
                        }
                        break;

                    // play() toggles, so resuming relies on isPausedInCall: it is set only when a
                    // call paused a playing track, and the player is paused at this point.
                    case TelephonyManager.CALL_STATE_IDLE:
                        phoneIdle = true;
                        if (mediaPlayer != null) {

                            if (isPausedInCall) {
                                play(playTrack);
                                isPausedInCall = false;
                            }
                        }
                        break;
                }
            }

        };

        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

    }

    /**
     * Rebuilds the player for a new track: the old one is released and a new one made from
     * contentUri, which setPlayTrack set from the current track's path.
     */
    public static void prepareMp3(String mp3Path) {
        log.info("prepareMp3(...)");
        if (playTrack != null) {
            mediaPlayer.release();
            initMusicPlayer();
            // On the first prepare after create, the saved position is restored only when this
            // track is the saved nowPlayingSong. Example: the last session stopped 83000 ms into
            // that track, so it resumes at 1:23. For another track startUp stays set and the next
            // prepare checks again.
            if (startUp) {
                if (playTrack.getId() == sharedPrefs.getLong("nowPlayingSong", -1)) {
                    mediaPlayer.seekTo(sharedPrefs.getLong("nowPlayingDuration", 0));
                    startUp = false;
                    prefEditor.putBoolean("startUp", false).commit();
                } else {
                    mediaPlayer.seekTo(0);
                }
            } else {
                mediaPlayer.seekTo(0);
            }
            // Left paused after preparing; callers that want sound call playMedia next, and the
            // buttons stay disabled until the player reports ready.
            mediaPlayer.prepare();
            mediaPlayer.setPlayWhenReady(false);
            disablePlaybarButtons();
        }
    }

    private void setupAudioFocusListener() {
        // Each kind of focus loss lowers the volume through fadeMusic instead of pausing, and each
        // kind of gain restores it.
        onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_LOSS:
                        log.info("AUDIOFOCUS_LOSS");
                        fadeMusic(false);
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        log.info("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");       // Lower the volume
                        fadeMusic(false);
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        log.info("AUDIOFOCUS_LOSS_TRANSIENT");
                        fadeMusic(false);
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN:
                        log.info("AUDIOFOCUS_GAIN");
                        fadeMusic(true);
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                        log.info("AUDIOFOCUS_GAIN_TRANSIENT");
                        fadeMusic(true);
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                        log.info("AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                        fadeMusic(true);
                        break;
                    case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                        log.error("Error: AUDIOFOCUS_REQUEST_FAILED");
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private boolean requestAudioFocus() {
        if (!audioFocusGranted) {
            // Asks for lasting focus on the music stream only while none is held.
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int result = am.requestAudioFocus(onAudioFocusChangeListener,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocusGranted = true;
            } else {
                log.error("Error: Audio Focus Failed");
            }
        }
        return audioFocusGranted;
    }

    /**
     * Gives up focus and drops the listener; called from onDestroy.
     */
    private void abandonAudioFocus() {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int result = am.abandonAudioFocus(onAudioFocusChangeListener);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocusGranted = false;
        } else {
            log.error("Error: Abandon Audio Focus Failed");
        }
        onAudioFocusChangeListener = null;
    }

    /**
     * A loss saves the current music volume and sets the stream to 4; a gain puts the saved value
     * back. Example: at volume 12 another app takes focus, the stream drops to 4, and it returns
     * to 12 when focus comes back. This changes the device's music stream volume, not only this
     * player's.
     */
    public static void fadeMusic(boolean fadeUp) {
        log.info("fadeMusic(...)");

        if (!fadeUp) {
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            log.info("Current Volume: " + currentVolume);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        } else {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
        }
    }

    /**
     * Only sets play-when-ready; the state listener updates the notification and now-playing
     * screen when the player reports the change.
     */
    public static void playMedia() {
        log.info("playMedia()");
        if (!mediaPlayer.getPlayWhenReady()) {
            mediaPlayer.setPlayWhenReady(true);
        }
    }

    /**
     * Saves the position under nowPlayingDuration before stopping, which prepareMp3 uses to resume
     * after a restart. The notification is switched to its paused look whether or not the player
     * was playing.
     */
    public static void pauseMedia() {
        log.info("pauseMedia()");
        if (mediaPlayer.getPlayWhenReady()) {
            prefEditor.putLong("nowPlayingDuration", mediaPlayer.getCurrentPosition()).commit();
            mediaPlayer.setPlayWhenReady(false);
        }
        setNotificationPause();
    }

    /**
     * A null song skips preparing, but the history trim and queue check still run. Outside album
     * mode history is trimmed to howManyPreviousTracks + 1 entries, so with 5 a seventh entry
     * drops the oldest. An empty queue writes an empty playListString, since recordPlayList(false)
     * does not store an empty string and an old queue would otherwise stay saved.
     */
    public static void loadSongToPlay(Mp3s song) {
        log.info("loadSongToPlay(...)");
        if (song != null) {
            prepareMp3(song.getFilePath());
        }
        if (!albumMode) {
            while (previousPlayed.size() > howManyPreviousTracks + 1) {
                previousPlayed.remove(0);
            }
        }
        if (playList.size() <= 0) {
            prefEditor.putString("playListString", "").commit();
        }
    }

    /**
     * Acts as a play/pause toggle: a paused player starts when a song is given, and a playing one
     * is paused whatever the argument. The progress bar update runs even when nothing starts.
     */
    public static void play(Mp3s song) {
        log.info("play(...)");
        if (!mediaPlayer.getPlayWhenReady()) {
            if (song != null)
                playMedia();
            if (nowPlayingFragmentActive) {
                MainActivity.getNowPlayingFragment().updateProgressBar();
            }
        } else {
            pause();
        }
    }

    /**
     * Does nothing when already paused, so the saved position is not overwritten by a repeated
     * call.
     */
    public static void pause() {
        log.info("pause()");
        if (mediaPlayer.getPlayWhenReady()) {
            pauseMedia();
        }
    }

    /**
     * Example: at 58500 ms in a 60000 ms track, 58500 + 3000 passes the end, so it seeks to 60000.
     * Buttons stay disabled until the player reports ready again.
     */
    public void forward() {
        log.info("forward()");
        // get current song position
        if (mediaPlayer != null) {
            long currentPosition = mediaPlayer.getCurrentPosition();
            // check if seekForward time is lesser than song duration
            if (currentPosition + seekForwardTime <= mediaPlayer.getDuration()) {
                // forward song
                mediaPlayer.seekTo(currentPosition + seekForwardTime);
                disablePlaybarButtons();
            } else {
                // forward to end position
                mediaPlayer.seekTo(mediaPlayer.getDuration());
                disablePlaybarButtons();
            }
        }
    }

    /**
     * Example: at 2000 ms, 2000 - 3000 is below zero, so it seeks to 0 instead of a negative
     * position.
     */
    public void backward() {
        log.info("backward()");
        // get current song position
        if (mediaPlayer != null) {
            long currentPosition = mediaPlayer.getCurrentPosition();
            // check if seekBackward time is greater than 0 sec
            if (currentPosition - seekBackwardTime >= 0) {
                // backward song
                mediaPlayer.seekTo(currentPosition - seekBackwardTime);
                disablePlaybarButtons();
            } else {
                // backward to starting position
                mediaPlayer.seekTo(0);
                disablePlaybarButtons();
            }
        }
    }

    public static void nextTrack() {
        log.info("nextTrack()");
        /**
         * Check if played till end already. If not update CURRENT song to database*
         */
        if (playedTillEnd || progressSkipped) {
            playedTillEnd = false;
            prefEditor.putBoolean("playedTillEnd", playedTillEnd);
        } else {
            trackData(INCOMPLETE, playTrack);
        }

        // setPlayTrack runs before loadSongToPlay so contentUri points at the new file. If the
        // head's file is missing, setPlayTrack keeps the current track, which is prepared again
        // from the start while the missing head is still removed from the queue. loadNextSong tops
        // the queue up in shuffle mode.
        if (playList.size() >= 1) {
            setPlayTrack(playList.get(0));
            playList.remove(0);
            if (nowPlayingFragmentActive) {
                MainActivity.getNowPlayingFragment().displayNowPlaying(playTrack);
            }
            trackPreviouslyPlayed();
            loadSongToPlay(playTrack);
            playMedia();
            loadNextSong();
        } else if (playList.size() == 0) {
            // With the queue empty, album repeat-all refills it through restartAlbum, which also
            // clears history, and starts the first track. Album shuffle refills and shuffles but
            // starts nothing. In any other mode no new track is loaded.
            if (albumMode && repeatAll) {
                restartAlbum();
                setPlayTrack(playList.get(0));
                playList.remove(0);
                if (nowPlayingFragmentActive) {
                    MainActivity.getNowPlayingFragment().displayNowPlaying(playTrack);
                }
                trackPreviouslyPlayed();
                loadSongToPlay(playTrack);
                playMedia();
            } else if (albumPlayMode.equals("albumShuffle")) {
                restartAlbum();
                shuffleAlbum();
            }
        }

        // Cleared here for the track that is now current.
        progressSkipped = false;
        prefEditor.putBoolean("progressSkipped", progressSkipped);
        setClearAllButton();
    }

    /**
     * More than 10 s into a track, previous restarts it. Otherwise, with at least two history
     * entries, the second-to-last becomes current: history A, B, C with C playing makes B current,
     * puts C back at the queue head and leaves history A, B, and trackPreviouslyPlayed does not
     * append B since it is already there. With less history the track restarts.
     */
    public static void previousTrack() {
        log.info("previousTrack() -  Current position: " + mediaPlayer.getCurrentPosition());
        if (playTrack != null && mediaPlayer.getCurrentPosition() > 10000) {
            mediaPlayer.seekTo(0);
            disablePlaybarButtons();
        } else if (previousPlayed.size() >= 2) {
            setPlayTrack(previousPlayed.get(previousPlayed.size() - 2));
            if (nowPlayingFragmentActive) {
                MainActivity.getNowPlayingFragment().displayNowPlaying(playTrack);
            }
            trackPreviouslyPlayed();
            playList.add(0, previousPlayed.get(previousPlayed.size() - 1));
            previousPlayed.remove(previousPlayed.size() - 1);
            loadSongToPlay(playTrack);
            playMedia();
            if (nowPlayingFragmentActive) {
                MainActivity.getNowPlayingFragment().getUpcomingPlaylistAdapter().notifyDataSetChanged();
            }
        } else {
            mediaPlayer.seekTo(0);
            disablePlaybarButtons();
        }
    }

    /**
     * Writes play statistics onto the given track and saves them through updateMp3. Complete and
     * repeat both count one full play, add 1 to the played-length list and set playedTillEnd;
     * repeat also counts a repetition. A kind matching none of the four does nothing.
     */
    public static void trackData(String dataType, Mp3s playTrack) {
        if (playTrack != null) {
            if (dataType.equals(COMPLETE)) {
                playedTillEnd = true;
                prefEditor.putBoolean("playedTillEnd", playedTillEnd);
                playTrack.addTimesPlayed(1);
                playTrack.addAvLengthPlayedString(String.valueOf(1));
                playTrack.setAvLengthPlayed();
                playTrack.addTimesPlayedTillEnd();
                updateMp3(playTrack);
            } else if (dataType.equals(REPEAT)) {
                playedTillEnd = true;
                prefEditor.putBoolean("playedTillEnd", playedTillEnd);
                playTrack.addTimesRepeated();
                playTrack.addTimesPlayed(1);
                playTrack.addAvLengthPlayedString(String.valueOf(1));
                playTrack.setAvLengthPlayed();
                playTrack.addTimesPlayedTillEnd();
                updateMp3(playTrack);
            } else if (dataType.equals(INCOMPLETE)) {
                if (playTrack != null && mediaPlayer != null) {
                    log.info("PlayedTillEnd False");
                    // The played share is position over duration: 45000 ms of 180000 ms adds 0.25
                    // to times played. With a zero duration the double division gives NaN or
                    // infinity instead of an exception.
                    double currentTime = mediaPlayer.getCurrentPosition();
                    double duration = mediaPlayer.getDuration();
                    double timesPlayed = currentTime / duration;
                    playTrack.addTimesPlayed(timesPlayed);
                    playTrack.addAvLengthPlayedString(String.valueOf(timesPlayed));
                    playTrack.setAvLengthPlayed();
                    // An early skip counts only under 10 s into a track longer than 20 s: leaving
                    // a 3-minute track at 8 s counts, leaving a 15 s track at 8 s does not.
                    if (mediaPlayer.getCurrentPosition() < 10000 && mediaPlayer.getDuration() > 20000)
                        playTrack.addTimesBeforeTen();
                    updateMp3(playTrack);
                }
            } else if (dataType.equals(PRESSED)) {
                if (playTrack != null) {
                    playTrack.addTimesPressed();
                    updateMp3(playTrack);
                }
            }
        }
    }

    /**
     * The lock covers only starting the thread; the rating calculation and database write run on
     * the new thread afterwards, on the same object the caller keeps using.
     */
    public synchronized static void updateMp3(final Mp3s playTrack) {
        log.info("updateMp3(...)");
        Thread updateMp3Thread = new Thread(new Runnable() {

            @Override
            public void run() {
                ShuffleEmUpRating sRate = new ShuffleEmUpRating();
                // The overall rating is recalculated from the updated counters before the row is
                // written.
                playTrack.setOveralRating(sRate.calculateRating(playTrack));
                mp3DatabaseData.updateMp3(playTrack);
            }

        });
        updateMp3Thread.start();
    }

    public static void setPlayTrackFromOutter(Mp3s setPlayTrack) {
        log.info("setPlayTrackFromOutter(...)");
        // A track picked from elsewhere while album mode and shuffle are both on leaves album
        // mode: album mode, repeat-all and the album play mode are reset and saved, and the
        // repeat-all control is collapsed and hidden.
        if (setPlayTrack != null) {
            if (albumMode && shuffle) {
                albumMode = false;
                prefEditor.putBoolean("albumMode", false).commit();
                repeatAll = false;
                prefEditor.putBoolean("repeatAll", repeatAll).commit();
                if (nowPlayingFragmentActive)
                    MainActivity.getNowPlayingFragment().getRepeat_all_imageButton().setActivated(repeatAll);
                albumPlayMode = "noRepeat";
                prefEditor.putString("albumPlayMode", "noRepeat").commit();
                if (nowPlayingFragmentActive) {
                    MainActivity.getNowPlayingFragment().getRepeat_all_layout().setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                    MainActivity.getNowPlayingFragment().getRepeat_all_layout().setVisibility(View.INVISIBLE);
                }
            }
            // The song is looked up again by id, which also records it in the repeat-tracking
            // lists. A missing file keeps the track loaded before, which is what is shown, and
            // with none loaded yet there is nothing to play.
            setPlayTrack(addToPlayList(setPlayTrack.getId()));
            if (playTrack == null) {
                return;
            }
            if (nowPlayingFragmentActive) {
                MainActivity.getNowPlayingFragment().displayNowPlaying(playTrack);
            }
            // The chosen track is added to history, prepared and started, then counted as pressed,
            // the same counter trackData raises for PRESSED.
            trackPreviouslyPlayed();
            loadSongToPlay(playTrack);
            playMedia();
            playTrack.addTimesPressed();
            updateMp3(playTrack);
        }
    }

    /**
     * Ids are joined with a trailing comma: ids 12 and 7 give 12,7, which split later turns back
     * into two entries. With insert set an empty queue is written as an empty string, clearing the
     * saved queue; without it the saved string stays unchanged.
     */
    public static void recordPlayList(boolean insert) {
        log.info("recordPlayList()");
        StringBuilder playListBuilder = new StringBuilder();
        for (int i = 0; i < playList.size(); i++) {
            playListBuilder.append(playList.get(i).getId());
            playListBuilder.append(",");
        }
        if (insert) {
            if (playListBuilder.toString() != null) {
                prefEditor.putString("playListString", playListBuilder.toString()).commit();
            }
        } else {
            if (playListBuilder.toString() != null && !playListBuilder.toString().equals("")) {
                prefEditor.putString("playListString", playListBuilder.toString()).commit();
            }
        }
    }

    /**
     * Saves the queue under a separate key; playPlaylists calls it before replacing the queue with
     * a playlist, and the LoadNextSongFromAlbum action appends it back through
     * loadTempPlaylistFromPref. An empty queue leaves the earlier saved value.
     */
    public static void recordTempPlayList() {
        log.info("recordTempPlayList()");
        StringBuilder playListBuilder = new StringBuilder();
        for (int i = 0; i < playList.size(); i++) {
            playListBuilder.append(playList.get(i).getId());
            playListBuilder.append(",");
        }
        if (playListBuilder.toString() != null && !playListBuilder.toString().equals("")) {
            prefEditor.putString("tempPlayListString", playListBuilder.toString()).commit();
        }
    }

    /**
     * Null history entries are skipped; an empty history leaves the saved string as it was.
     */
    public static void recordPreviouslyPlayed() {
        log.info("recordPreviouslyPlayed()");
        StringBuilder playedListBuilder = new StringBuilder();
        for (int i = 0; i < previousPlayed.size(); i++) {
            if (previousPlayed.get(i) != null) {
                playedListBuilder.append(previousPlayed.get(i).getId());
                playedListBuilder.append(",");
            }
        }

        if (playedListBuilder.toString() != null && !playedListBuilder.toString().equals("")) {
            prefEditor.putString("previouslyPlayedString", playedListBuilder.toString());
            prefEditor.commit();
        }
    }

    /**
     * Stores the user's rating for the song and marks it not to be played, on a background thread;
     * any failure there, such as an unknown id, is only logged.
     */
    public void zeroRating(final Long songListID, float songListPlayRating) {
        log.info("zeroRating(...)");
        final float rating = songListPlayRating;

        Thread zeroThread = new Thread() {
            @Override
            public void run() {
                try {
                    Mp3s setZero = mp3DatabaseData.getMp3(songListID);
                    setZero.setRatingFromUser(rating);
                    setZero.setPlay("false");
                    mp3DatabaseData.updateMp3(setZero);
                } catch (Exception e) {
                    log.error("Error", e);
                    e.printStackTrace();
                }
            }
        };
        zeroThread.start();
        // The database update runs on its own thread. If the zeroed song is the current one,
        // playback moves on; it is marked here too, as moving on writes its play statistics.
        if (songListID == playTrack.getId()) {
            playTrack.setRatingFromDB(rating);
            playTrack.setPlay("false");
            nextTrack();
            // After nextTrack appends the new track to history, the zeroed one is second from last
            // and is dropped from history. With history hidden, nextTrack already trimmed it.
            if (previousPlayed.size() >= 2) {
                previousPlayed.remove(previousPlayed.size() - 2);
            }
        }
        // Also drops the first queued copy of the song so it is not played from this queue.
        for (int i = 0; i < playList.size(); i++) {
            if (playList.get(i).getId() == songListID) {
                playList.remove(i);
                MainActivity.getNowPlayingFragment().getUpcomingPlaylistAdapter().notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * The file check uses the track's stored path; a null track or missing file keeps the current
     * track and contentUri unchanged. Queue and history are saved on every call, even when nothing
     * changed, with empty lists skipped as in the two save methods.
     */
    public static void setPlayTrack(Mp3s playTrack) {
        log.info("setPlayTrack()");
        File file = null;
        if (playTrack != null) {
            try {
                file = new File(playTrack.getFilePath());
            } catch (Exception e) {
                log.error("Error", e);
            }
            if (file != null && file.exists()) {
                MediaPlayerService.playTrack = playTrack;
                contentUri = Uri.parse(MediaPlayerService.playTrack.getFilePath());
            }
        }

        recordPlayList(false);
        recordPreviouslyPlayed();
    }

    /**
     * In shuffle mode a background task fills the queue; the saves at the end run before that task
     * finishes, and the task saves again when done. With no current track the next one starts at
     * once.
     */
    public static void loadNextSong() {
        log.info("loadNextSong()");
        if (shuffle) {
            loadShuffleSongTask LSST = new loadShuffleSongTask();
            LSST.execute();
        }
        if (nowPlayingFragmentActive) {
            MainActivity.getNowPlayingFragment().getUpcomingPlaylistAdapter().notifyDataSetChanged();
        }
        if (playTrack == null) {
            nextTrack();
        }
        recordPlayList(false);
        recordPreviouslyPlayed();
    }

    /**
     * Fills the shuffle queue up to 10 songs off the main thread and hands each to the main thread
     * through publishProgress, so this task changes the queue only there. Picks with an unknown id
     * are not counted and another pick is made. Example: with 7 queued, three successful picks are
     * published.
     */
    private static class loadShuffleSongTask extends AsyncTask<Void, Mp3s, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            int listSize = playList.size();

            // A collection of 15 songs or fewer returns 0 at once, and the user is told there are
            // not enough songs.
            if (mp3DatabaseData.getDatabaseSize() > 15) {
                while (listSize < 10) {
                    Mp3s song = addToPlayList(shuffleEmUp.loadPlayList());
                    if (song != null) {
                        publishProgress(song);
                        listSize++;
                    }
                }
            } else {
                return 0;
            }
            return 1;
        }

        protected void onProgressUpdate(Mp3s... progress) {
            playList.add(progress[0]);
            if (nowPlayingFragmentActive)
                MainActivity.getNowPlayingFragment().getUpcomingPlaylistAdapter().notifyDataSetChanged();
            // When nothing is current, the first song to arrive is started at once, and
            // firstShuffle is cleared and saved.
            if (playTrack == null) {
                nextTrack();
                firstShuffle = false;
                prefEditor.putBoolean("firstShuffle", false).commit();
            }
            setClearAllButton();
        }

        /**
         * Runs on the main thread after the fill; result 0 shows the not-enough-songs message.
         */
        protected void onPostExecute(Integer result) {
            log.info("ParsePlaylist has been updated!");
            if (result == 0) {
                Toast.makeText(MainActivity.getContext(), MainActivity.getContext().getString(R.string.not_enough_in_collection), Toast.LENGTH_LONG).show();
            }
            recordPlayList(false);
            recordPreviouslyPlayed();
        }
    }

    /**
     * Playbar updates reach the screen only while the now-playing fragment is marked active.
     */
    public static void disablePlaybarButtons() {
        if (nowPlayingFragmentActive)
            MainActivity.getNowPlayingFragment().disablePlaybarButtons();
    }

    public static void enablePlaybarButtons() {
        if (nowPlayingFragmentActive)
            MainActivity.getNowPlayingFragment().enablePlaybarButtons();
    }

    public static Mp3s getPlayTrack() {
        return playTrack;
    }

    /**
     * Restores the four saved lists on create; each loads only when its saved string is present
     * and not empty, and a missing queue leaves a new empty list.
     */
    public static void loadPlayList() {
        log.info("loadPlayListRunnable()");
        String loadPlayString = sharedPrefs.getString("playListString", null);
        String loadPreviousPlayedString = sharedPrefs.getString("previouslyPlayedString", null);
        String loadEntirePlayListString = sharedPrefs.getString("entirePlayList", null);
        String loadPastArtistPlayListString = sharedPrefs.getString("pastArtistPlayList", null);

        if (loadPlayString != null && !loadPlayString.equals("")) {
            loadPlaylistFromPref();
        } else {
            playList = new ArrayList<>();
        }

        if (loadPreviousPlayedString != null && !loadPreviousPlayedString.equals("")) {
            loadPreviouslyPlayedFromPref();
        }

        if (loadEntirePlayListString != null && !loadEntirePlayListString.equals("")) {
            loadEntirePlayList();
        }

        if (loadPastArtistPlayListString != null && !loadPastArtistPlayListString.equals("")) {
            loadPastArtistPlayList();
        }

        setClearAllButton();
    }

    private static void loadPlaylistFromPref() {
        if (sharedPrefs.getString("playListString", null) != null) {
            // String.split drops trailing empty strings, so the trailing comma written by
            // recordPlayList adds no empty entry: 12,7, gives 12 and 7. Ids no longer in the
            // database are skipped.
            String[] loadPlayListArray = sharedPrefs.getString("playListString", null).split(",");
            for (int i = 0; i < loadPlayListArray.length; i++) {
                Mp3s addSong = mp3DatabaseData.getMp3(Long.parseLong(loadPlayListArray[i]));
                if (addSong != null) {
                    playList.add(addSong);
                }
            }
        }
    }

    /**
     * Appends the saved temporary queue to the current one rather than replacing it, then
     * refreshes the upcoming list.
     */
    private static void loadTempPlaylistFromPref() {
        if (sharedPrefs.getString("tempPlayListString", null) != null) {
            String[] loadTempPlayListArray = sharedPrefs.getString("tempPlayListString", null).split(",");
            for (int i = 0; i < loadTempPlayListArray.length; i++) {
                Mp3s addSong = mp3DatabaseData.getMp3(Long.parseLong(loadTempPlayListArray[i]));
                if (addSong != null) {
                    playList.add(addSong);
                }
            }
            MainActivity.getNowPlayingFragment().getUpcomingPlaylistAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Entries that do not parse as numbers are logged and skipped; ids missing from the database
     * are dropped.
     */
    private static void loadPreviouslyPlayedFromPref() {
        log.info("loadPreviouslyPlayedFromPref()");
        if (sharedPrefs.getString("previouslyPlayedString", null) != null) {
            String[] loadPreviouslyPlayedArray = sharedPrefs.getString("previouslyPlayedString", null).split(",");
            for (int i = 0; i < loadPreviouslyPlayedArray.length; i++) {
                try {
                    Mp3s addSong = mp3DatabaseData.getMp3(Long.parseLong(loadPreviouslyPlayedArray[i]));
                    if (addSong != null) {
                        previousPlayed.add(addSong);
                    }
                } catch (NumberFormatException e) {
                    log.error("Error", e);
                }
            }
        }
    }

    /**
     * Ids keep the newest-first order addToPlayList saved them in; entries that do not parse are
     * logged and skipped.
     */
    private static void loadEntirePlayList() {
        if (sharedPrefs.getString("entirePlayList", null) != null) {
            String[] loadEntirePlayListArray = sharedPrefs.getString("entirePlayList", null).split(",");
            for (int i = 0; i < loadEntirePlayListArray.length; i++) {
                try {
                    entirePlayList.add(Long.parseLong(loadEntirePlayListArray[i]));
                } catch (NumberFormatException e) {
                    log.error("Error", e);
                }
            }
        }
        setClearAllButton();
    }

    /**
     * Saves the current id as nowPlayingSong, which setPreviousPlaytrack and prepareMp3 read on
     * the next start. The track is appended to history only if its id is not there yet, so going
     * back to a track in history adds no duplicate; ids are compared as strings.
     */
    private static void trackPreviouslyPlayed() {
        prefEditor.putLong("nowPlayingSong", playTrack.getId()).commit();
        ArrayList<String> recentlyPlayed = new ArrayList<>();
        for (int i = 0; i < previousPlayed.size(); i++) {
            if (previousPlayed.get(i) != null) {
                recentlyPlayed.add(String.valueOf(getPreviousPlayed().get(i).getId()));
            }
        }
        if (!recentlyPlayed.contains(String.valueOf(playTrack.getId()))) {
            previousPlayed.add(playTrack);
        }
    }


	/* ALBUM MODE */

    public static void setAlbumMode(boolean mode) {
        log.info("setAlbumMode()");
        albumMode = mode;
        prefEditor.putBoolean("albumMode", albumMode).commit();
    }

    public static boolean isAlbumMode() {
        return albumMode;
    }

	/* ALBUM MODE */


	/* SHUFFLE */

    public static void setShuffle(boolean shuffleBoolean) {
        // Not saved here; the caller writes the shuffle key if the value must survive a restart.
        log.info("setShuffle()");
        shuffle = shuffleBoolean;
    }

    public static void setRepeatOne(boolean repeatBoolean) {
        log.info("setRepeatOne()");
        repeatOne = repeatBoolean;
    }

    public static void setRepeatAll(boolean repeatBoolean) {
        log.info("setRepeatAll()");
        repeatAll = repeatBoolean;
    }

    /**
     * Artist names were joined with commas by addToPlayList and are split on commas here.
     */
    private static void loadPastArtistPlayList() {
        if (sharedPrefs.getString("pastArtistPlayList", null) != null) {
            String[] loadPreviouslyPlayedArtistArray = sharedPrefs.getString("pastArtistPlayList", null).split(",");
            for (int i = 0; i < loadPreviouslyPlayedArtistArray.length; i++) {
                pastArtistPlayList.add(loadPreviouslyPlayedArtistArray[i]);
            }
        } else {
            log.info("loadPastArtistPlayList = null");
        }
    }

    /**
     * Returns the live queue; callers that add to or clear it change what plays next, as
     * addPlaylistToQueue and playPlaylists do.
     */
    public static ArrayList<Mp3s> getPlayList() {
        log.info("getPlayList()");
        return playList;
    }

    /**
     * Copies into the existing list, so a reference to the queue obtained earlier sees the new
     * contents.
     */
    public static void setPlayList(ArrayList<Mp3s> setPlayList) {
        log.info("setPlayList()");
        playList.clear();
        for (int i = 0; i < setPlayList.size(); i++) {
            playList.add(setPlayList.get(i));
        }
    }

    public static ArrayList<Mp3s> getPreviousPlayed() {
        log.info("getPreviousPlayed()");
        return previousPlayed;
    }

    public static void setPreviousPlayed(ArrayList<Mp3s> setPreviousPlayed) {
        log.info("setPreviousPlayed()");
    }

    public static ArrayList<Long> getEntirePlayList() {
        return entirePlayList;
    }

    public static ArrayList<String> getPastArtistPlayList() {
        return pastArtistPlayList;
    }

    /**
     * Index 2 of the selected playlist row is its file path, and field 0 of each parsed song is
     * its id. Songs are appended after what is queued and recorded in the repeat-tracking lists by
     * addToPlayList, and album mode is switched off.
     */
    public static void addPlaylistToQueue(String[] selectedPlaylist) {
        ArrayList<String[]> songsToAddArray;
        ParsePlaylist parser = new ParsePlaylist(new File(selectedPlaylist[2]));
        songsToAddArray = parser.getAllSongs();

        for (int i = 0; i < songsToAddArray.size(); i++) {
            getPlayList().add(addToPlayList(Long.parseLong(songsToAddArray.get(i)[0])));
        }
        turnOffAlbumMode();
        Toast.makeText(MainActivity.getContext(), R.string.added_to_queue, Toast.LENGTH_SHORT).show();
    }

    /**
     * Saves the current queue under the temporary key, clears queue and history, queues songs two
     * onward and plays the first through setPlayTrackFromOutter, so the first song goes through
     * addToPlayList twice. The playlist path is saved as currentPlaylist for restartAlbum, and the
     * now-playing screen is shown.
     */
    public static void playPlaylists(final String[] selectedPlaylist) {
        recordTempPlayList();
        getPlayList().clear();
        getPreviousPlayed().clear();
        ArrayList<String[]> songsToAddArray;
        ParsePlaylist parser = new ParsePlaylist(new File(selectedPlaylist[2]));
        songsToAddArray = parser.getAllSongs();
        for (int i = 1; i < songsToAddArray.size(); i++) {
            // Starts at 1 because the first song is played at once rather than queued.
            getPlayList().add(addToPlayList(Long.parseLong(songsToAddArray.get(i)[0])));
        }

        MediaPlayerService.setPlayTrackFromOutter(addToPlayList(Long.parseLong(songsToAddArray.get(0)[0])));

        if (MainActivity.getNowPlayingFragment() != null) {
            MainActivity.getNowPlayingFragment().setAlbumModeStyle();

            prefEditor.putString("currentPlaylist", selectedPlaylist[2]).commit();
        }
        MainActivity.getMyFragmentManager().beginTransaction()
                .replace(R.id.container, MainActivity.getNowPlayingFragment()).commit();
        MainActivity.setNav();
    }

    /**
     * Refills the queue from the start of the album or playlist and clears history. With a saved
     * currentPlaylist, the playlist row is found by that path and its file parsed again, each song
     * recorded in the repeat-tracking lists. Otherwise the current track's album and artist select
     * the tracks, whose ids sit at index 8 of each row, and they are queued without that tracking.
     */
    public static void restartAlbum() {
        log.info("restartAlbum");
        if (sharedPrefs.getString("currentPlaylist", null) != null) {
            ArrayList<String[]> newPlaylists = mp3DatabaseData.getOnePlaylistsArray(sharedPrefs.getString("currentPlaylist", null));
            String[] newPlaylist = newPlaylists.get(0);
            ArrayList<String[]> albumTracks;
            ParsePlaylist parser = new ParsePlaylist(new File(newPlaylist[2]));
            albumTracks = parser.getAllSongs();

            playList.clear();
            previousPlayed.clear();
            for (int i = 0; i < albumTracks.size(); i++) {
                getPlayList().add(addToPlayList(Long.parseLong(albumTracks.get(i)[0])));
            }
            prefEditor.putString("currentPlaylist", newPlaylist[2]).commit();
        } else {
            if (getPlayTrack() != null) {
                Mp3s currentTrack = getPlayTrack();

                ArrayList<String[]> albumTracksArray = mp3DatabaseData.getAlbumTracksArrayList(currentTrack.getAlbum(), currentTrack.getArtist());

                log.info("restartAlbum String Array[] Size: " + albumTracksArray.size());

                playList.clear();
                previousPlayed.clear();
                for (int i = 0; i < albumTracksArray.size(); i++) {
                    playList.add(mp3DatabaseData.getMp3(Long.valueOf(albumTracksArray.get(i)[8])));
                }
            }
        }
        if (nowPlayingFragmentActive) {
            MainActivity.getNowPlayingFragment().getUpcomingPlaylistAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Shuffles the queue in place; the current track is not part of it.
     */
    public static void shuffleAlbum() {
        Collections.shuffle(playList);
        if (nowPlayingFragmentActive) {
            MainActivity.getNowPlayingFragment().getUpcomingPlaylistAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Does nothing unless album mode is on. Putting null for currentPlaylist removes that key, so
     * restartAlbum falls back to the current track's album.
     */
    public static void turnOffAlbumMode() {
        if (isAlbumMode()) {
            setAlbumMode(false);
            prefEditor.putBoolean("albumMode", false).commit();
            setRepeatAll(false);
            prefEditor.putBoolean("repeatAll", isRepeatAll()).commit();
            setAlbumPlayMode("noRepeat");
            prefEditor.putString("albumPlayMode", "noRepeat").commit();
            prefEditor.putString("currentPlaylist", null).commit();
            if (nowPlayingFragmentActive) {
                MainActivity.getNowPlayingFragment().getRepeat_all_imageButton().setActivated(isRepeatAll());
                MainActivity.getNowPlayingFragment().getRepeat_all_layout().setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                MainActivity.getNowPlayingFragment().getRepeat_all_layout().setVisibility(View.INVISIBLE);
            }
        }
    }

    public static void setAlbumPlayMode(String playMode) {
        log.info("setAlbumPlayMode()");
        albumPlayMode = playMode;
    }

    /**
     * The ordered broadcast is answered asynchronously, so the value returned is the answer to an
     * earlier call, false until a first answer arrives. A result code of 0 or less means no
     * receiver marked the UI as active.
     */
    public static boolean isUiActive() {
        log.info("isUiActive()");
        context.sendOrderedBroadcast(new Intent(UI_ACTIVE), null, new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                log.info("sendOrderedBroadcast - onReceive()");
                int result = getResultCode();
                if (result <= 0) {
                    log.info("isUiActive: " + uiActive);
                    uiActive = false;
                } else {
                    log.info("isUiActive: " + uiActive);
                    uiActive = true;
                }
            }
        }, null, 0, null, null);
        return uiActive;
    }

    /**
     * Nothing is removed when the queue is empty. Only the first matching artist entry and the
     * first matching id are removed. The return value is true only when the id was found, and the
     * artist entry may already have been removed even if it returns false. Synchronized with
     * addToPlayList, which the shuffle fill calls off the main thread.
     */
    public static synchronized boolean removeFromtrackingPlaylists(long playedSong, String playedArtist) {
        log.info("removeFromtrackingPlaylists()");
        if (playList.size() > 0) {
            /* REMOVING THE ARTIST FROM THE ARTIST LIST */
            boolean artistFound = false;
            int artistIndex = 0;
            while (!artistFound && artistIndex < pastArtistPlayList.size()) {
                if (pastArtistPlayList.get(artistIndex).equals(playedArtist)) {
                    pastArtistPlayList.remove(artistIndex);
                    log.info("pastArtistArrayList Size: " + pastArtistPlayList.size());
                    // The shortened list is saved right away so the stored string matches memory.
                    String pastArtistPlayListString = StringUtils.join(pastArtistPlayList, ',');
                    prefEditor.putString("pastArtistPlayList", pastArtistPlayListString).commit();
                    artistFound = true;
                }
                artistIndex++;
            }

            /* REMOVING THE ID FROM THE SONG LIST */
            boolean idFound = false;
            int idIndex = 0;
            while (!idFound && idIndex < entirePlayList.size()) {
                if (entirePlayList.get(idIndex) == playedSong) {
                    entirePlayList.remove(idIndex);
                    log.info("entirePlaylist Size: " + entirePlayList.size());
                    String entirePlayListString = StringUtils.join(entirePlayList, ',');
                    prefEditor.putString("entirePlayList", entirePlayListString).commit();
                    return true;
                }
                idIndex++;
            }
        }
        return false;
    }

    /**
     * This does not touch playList. It looks the id up and records it at the front of the
     * recent-id and recent-artist lists used for repeat tracking, and it returns null for an
     * unknown id. Both lists are written back to prefs as comma-joined strings. Synchronized, as
     * the shuffle fill calls it off the main thread while screens call it on it.
     */
    public static synchronized Mp3s addToPlayList(long mp3ID) {
        Mp3s addSong = mp3DatabaseData.getMp3(mp3ID);

        if (addSong != null) {
            log.info("SONG ADDED TO SHUFFLE SONGS");
            // At the cap the oldest id, at the end, is dropped first: with 200 stored, one is
            // removed and the new id inserted at index 0, keeping 200.
            if (entirePlayList.size() < maxTrackRepeat) {
                entirePlayList.add(0, addSong.getId());
                String entirePlayListString = StringUtils.join(entirePlayList, ',');
                prefEditor.putString("entirePlayList", entirePlayListString).commit();
            } else {
                entirePlayList.remove(entirePlayList.size() - 1);
                entirePlayList.add(0, addSong.getId());
                String entirePlayListString = StringUtils.join(entirePlayList, ',');
                prefEditor.putString("entirePlayList", entirePlayListString).commit();
            }
            if (pastArtistPlayList.size() < maxArtistRepeat) {
                pastArtistPlayList.add(0, addSong.getArtist());
                String pastArtistPlayListString = StringUtils.join(pastArtistPlayList, ',');
                prefEditor.putString("pastArtistPlayList", pastArtistPlayListString).commit();
            } else {
                pastArtistPlayList.remove(pastArtistPlayList.size() - 1);
                pastArtistPlayList.add(0, addSong.getArtist());
                String pastArtistPlayListString = StringUtils.join(pastArtistPlayList, ',');
                prefEditor.putString("pastArtistPlayList", pastArtistPlayListString).commit();
            }
        } else {
            addSong = null;
        }
        return addSong;
    }

    public static boolean isNowPlayingFragmentActive() {
        Log.d("MediaPlayerService", "isNowPlayingFragmentActive()");
        return nowPlayingFragmentActive;
    }

    /**
     * Apart from their getters, this class reads only the now-playing flag, checked before most of
     * its calls into that fragment.
     */
    public static void setNowPlayingFragmentActive(boolean nowPlayingFragmentActive) {
        log.info("setNowPlayingFragmentActive()");
        MediaPlayerService.nowPlayingFragmentActive = nowPlayingFragmentActive;
    }

    public static boolean isAboutFragmentActive() {
        log.info("isAboutFragmentActive()");
        return aboutFragmentActive;
    }

    public static void setAboutFragmentActive(boolean aboutFragmentActive) {
        log.info("setAboutFragmentActive()");
        MediaPlayerService.aboutFragmentActive = aboutFragmentActive;
    }

    public static boolean isAlbumFragmentActive() {
        log.info("isAlbumFragmentActive()");
        return albumFragmentActive;
    }

    public static void setAlbumFragmentActive(boolean albumFragmentActive) {
        log.info("setAlbumFragmentActive()");
        MediaPlayerService.albumFragmentActive = albumFragmentActive;
    }

    public static boolean isAlbumListFragmentActive() {
        log.info("isAlbumListFragmentActive()");
        return albumListFragmentActive;
    }

    public static void setAlbumListFragmentActive(boolean albumListFragmentActive) {
        log.info("setAlbumListFragmentActive()");
        MediaPlayerService.albumListFragmentActive = albumListFragmentActive;
    }

    public static boolean isArtistListFragmentActive() {
        log.info("isArtistListFragmentActive()");
        return artistListFragmentActive;
    }

    public static void setArtistListFragmentActive(boolean artistListFragmentActive) {
        log.info("setArtistListFragmentActive()");
        MediaPlayerService.artistListFragmentActive = artistListFragmentActive;

    }

    public static boolean isFileBrowserFragmentActive() {
        log.info("isFileBrowserFragmentActive()");
        return fileBrowserFragmentActive;
    }

    public static void setFileBrowserFragmentActive(boolean fileBrowserFragmentActive) {
        log.info("setFileBrowserFragmentActive()");
        MediaPlayerService.fileBrowserFragmentActive = fileBrowserFragmentActive;
    }

    public static boolean isGenreFragmentActive() {
        log.info("isGenreFragmentActive()");
        return genreFragmentActive;
    }

    public static void setGenreFragmentActive(boolean genreFragmentActive) {
        log.info("setGenreFragmentActive()");
        MediaPlayerService.genreFragmentActive = genreFragmentActive;
    }

    public static boolean isQueueFragmentActive() {
        log.info("isQueueFragmentActive()");
        return queueFragmentActive;
    }

    public static void setQueueFragmentActive(boolean queueFragmentActive) {
        log.info("setQueueFragmentActive()");
        MediaPlayerService.queueFragmentActive = queueFragmentActive;
    }

    public static boolean isSettingsFragmentActive() {
        log.info("isSettingsFragmentActive()");
        return settingsFragmentActive;
    }

    public static void setSettingsFragmentActive(boolean settingsFragmentActive) {
        log.info("setSettingsFragmentActive()");
        MediaPlayerService.settingsFragmentActive = settingsFragmentActive;
    }

    public static boolean isSongFragmentActive() {
        log.info("isSongFragmentActive()");
        return songFragmentActive;
    }

    public static void setSongFragmentActive(boolean songFragmentActive) {
        log.info("setSongFragmentActive()");
        MediaPlayerService.songFragmentActive = songFragmentActive;
    }

    public static boolean isPlaylistsFragmentActive() {
        log.info("isPlaylistsFragmentActive()");
        return playlistsFragmentActive;
    }

    public static void setPlaylistsFragmentActive(boolean playlistsFragmentActive) {
        log.info("setPlaylistsFragmentActive()");
        MediaPlayerService.playlistsFragmentActive = playlistsFragmentActive;
    }

    public static boolean isPlaylistsSongsFragmentActive() {
        log.info("isPlaylistsSongsFragmentActive()");
        return playlistsSongsFragmentActive;
    }

    public static void setPlaylistsSongsFragmentActive(boolean playlistsSongsFragmentActive) {
        log.info("setPlaylistsSongsFragmentActive()");
        MediaPlayerService.playlistsSongsFragmentActive = playlistsSongsFragmentActive;
    }

    public static boolean isSearchFragmentActive() {
        log.info("isSearchFragmentActive()");
        return searchFragmentActive;
    }

    public static void setSearchFragmentActive(boolean searchFragmentActive) {
        log.info("setSearchFragmentActive()");
        MediaPlayerService.searchFragmentActive = searchFragmentActive;
    }

    public static Mp3DatabaseData getMp3DatabaseData() {
        log.info("getMp3DatabaseData()");
        return mp3DatabaseData;
    }

    public static Context getContext() {
        log.info("getContext()");
        return context;
    }

    public static SharedPreferences getSharedPrefs() {
        log.info("getSharedPrefs()");
        return sharedPrefs;
    }

    /**
     * Callers share this one editor with the service, so their puts and commits mix with the
     * service's own writes.
     */
    public static SharedPreferences.Editor getPrefEditor() {
        log.info("getPrefEditor()");
        return prefEditor;
    }

    public static SharedPreferences getSettingPrefs() {
        log.info("getSettingPrefs()");
        return settingPrefs;
    }

    public static SharedPreferences.Editor getSettingsEditor() {
        log.info("getSettingsEditor()");
        return settingsEditor;
    }

    public static boolean isShuffle() {
        log.info("isShuffle()");
        return shuffle;
    }

    public static String getAlbumPlayMode() {
        log.info("getAlbumPlayMode()");
        return albumPlayMode;
    }

    public static boolean isRepeatOne() {
        log.info("isRepeatOne()");
        return repeatOne;
    }

    public static boolean isRepeatAll() {
        log.info("isRepeatAll()");
        return repeatAll;
    }

    public static boolean isProgressSkipped() {
        log.info("isProgressSkipped()");
        return progressSkipped;
    }

    /**
     * Not saved here; the end-of-track handler stages the value in prefs itself.
     */
    public static void setProgressSkipped(boolean newProgressSkipped) {
        log.info("setProgressSkipped()");
        progressSkipped = newProgressSkipped;
    }

    /**
     * Holds until setPreviouslyPlayedAmount reads the setting again; the trim itself happens on
     * the next loadSongToPlay.
     */
    public static void setHowManyPreviousTracks(int value) {
        log.info("setHowManyPreviousTracks()");
        howManyPreviousTracks = value;
    }

    /**
     * Clear and save are offered only while something is queued.
     */
    public static void setClearAllButton() {
        if (isNowPlayingFragmentActive()) {
            if (playList.size() > 0) {
                MainActivity.getNowPlayingFragment().getClear_all_imageButton().setActivated(true);
                MainActivity.getNowPlayingFragment().getClear_all_imageButton().setClickable(true);
                MainActivity.getNowPlayingFragment().getSave_playlist_imageButton().setActivated(true);
                MainActivity.getNowPlayingFragment().getSave_playlist_imageButton().setClickable(true);
            } else {
                MainActivity.getNowPlayingFragment().getClear_all_imageButton().setActivated(false);
                MainActivity.getNowPlayingFragment().getClear_all_imageButton().setClickable(false);
                MainActivity.getNowPlayingFragment().getSave_playlist_imageButton().setActivated(false);
                MainActivity.getNowPlayingFragment().getSave_playlist_imageButton().setClickable(false);
            }
        }
    }

    /**
     * Builds the notification once per create without posting it; it is first posted, with id 100,
     * when the art task finishes or when the paused look is set.
     */
    private void setupNotification() {
        log.info("setupNotification()");
        notificationView = new RemoteViews(getPackageName(), R.layout.notification_layout);

        // PLAY
        Intent playIntent = new Intent(this.getApplicationContext(), MediaPlayerService.class);
        playIntent.setAction("Play");
        // All three service intents use request code 1 but differ in action, so Android keeps
        // three separate pending intents.
        playPendingIntent =
                PendingIntent.getService(this.getApplicationContext(), 1, playIntent, 0);

        notificationView.setOnClickPendingIntent(R.id.notification_playbar_button_pause, playPendingIntent);

        // LAST
        Intent lastIntent = new Intent(this.getApplicationContext(), MediaPlayerService.class);
        lastIntent.setAction("Previous");
        PendingIntent lastPendingIntent =
                PendingIntent.getService(this.getApplicationContext(), 1, lastIntent, 0);

        notificationView.setOnClickPendingIntent(R.id.notification_playbar_button_last, lastPendingIntent);

        // NEXT
        Intent nextIntent = new Intent(this.getApplicationContext(), MediaPlayerService.class);
        nextIntent.setAction("NextTrack");
        PendingIntent nextPendingIntent =
                PendingIntent.getService(this.getApplicationContext(), 1, nextIntent, 0);

        notificationView.setOnClickPendingIntent(R.id.notification_playbar_button_next, nextPendingIntent);

        // Tapping the notification opens the Splash activity as a launcher start.
        Intent notificationIntent = new Intent(this, Splash.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setFlags(34);

        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        // The wearable actions reuse the pending intents of the layout buttons.
        wearableActionPlay = new NotificationCompat.Action.Builder(R.drawable.play_pause_pressed_small, getString(R.string.play_pause), playPendingIntent).build();
        wearableActionNext = new NotificationCompat.Action.Builder(R.drawable.playbar_next, getString(R.string.next_), nextPendingIntent).build();
        wearableActionPrevious = new NotificationCompat.Action.Builder(R.drawable.playbar_last, getString(R.string.previous), lastPendingIntent).build();

        // setContentAction(0) attaches the first added action, play/pause, to the main card.
        wearableExtender =
                new NotificationCompat.WearableExtender()
                        .setHintHideIcon(true)
                        .addAction(wearableActionPlay)
                        .addAction(wearableActionNext)
                        .addAction(wearableActionPrevious)
                        .setContentAction(0);

        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        //use the RemoteView to build the Notification.Builder and call build() to get the Notification
        builder = new NotificationCompat.Builder(this);

        // Colour, priority, category and lock-screen visibility are set only on Lollipop and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(getResources().getColor(R.color.holo_blue_light));
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setCategory(getPackageName());
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }

        builder.setSmallIcon(R.drawable.repeat_shuffle)
                .setAutoCancel(true)
                .setContentIntent(pendingNotificationIntent);

        notification = builder.setContent(notificationView).extend(wearableExtender).build();
        // The same layout serves as the expanded view.
        notification.bigContentView = notificationView;
    }

    /**
     * Acts only while playing: the button image and texts change at once, but the notification is
     * posted again only when the album art task finishes.
     */
    public static void setNotificationPlay() {
        log.info("setNotificationPlay");
        if (playTrack != null) {
            if (mediaPlayer.getPlayWhenReady()) {
                log.info("WEAR - Play");
                notificationView.setImageViewResource(R.id.notification_playbar_button_pause, R.drawable.playbar_pause_selector);
                new SetNotificationTask().execute(playTrack.getFilePath());
                notificationView.setTextViewText(R.id.notification_artist_textView, playTrack.getArtist());
                notificationView.setTextViewText(R.id.notification_song_textView, playTrack.getTitle());
            }
        }
    }

    /**
     * Decodes the track's art at 200 by 200 off the main thread, then rebuilds and posts the
     * notification with id 100, replacing the earlier one. Titles come from playTrack as it is
     * when the task ends. Failures are printed and the shown notification stays as it was.
     */
    private static class SetNotificationTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            log.info("SetNotificationTask: " + params[0]);
            return imageLoader.getResizedBitmap(params[0], 200, 200);
        }

        protected void onPostExecute(Bitmap result) {
            try {
                wearableExtender.setBackground(result);
                notificationView.setImageViewBitmap(R.id.notification_albumart_imageView, result);
                builder.setContentTitle(playTrack.getArtist()).setContentText(playTrack.getTitle());
                notification = builder.extend(wearableExtender).build();
                notification.bigContentView = notificationView;
                notificationManager.notify(100, notification);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Acts only while paused: shows the play image and posts again under id 100, keeping the art
     * and texts already in the layout.
     */
    public static void setNotificationPause() {
        log.info("setNotificationPause");
        if (!mediaPlayer.getPlayWhenReady()) {
            try {
                log.info("WEAR - Pause");
                notificationView.setImageViewResource(R.id.notification_playbar_button_pause, R.drawable.playbar_play_selector);
                notification = builder.extend(wearableExtender).build();
                notification.bigContentView = notificationView;
                notificationManager.notify(100, notification);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns a file path into a track. A path already in the Collection table returns the stored
     * track. Otherwise tags are read into a new object that is not written to the database, with
     * zeroed counters and a computed overall rating. Missing files and read failures return null.
     */
    private static Mp3s createMp3sFromFile(String filePath) {
        Mp3s newMp3 = null;
        boolean alreadyInDatabase = mp3DatabaseData.alreadyInDatabase("Collection", "FilePath", filePath);
        log.info("createMp3sFromFile(...) " + alreadyInDatabase);
        if (!alreadyInDatabase) {
            File file = new File(filePath);
            log.info("File Path: " + file.getAbsolutePath());
            if (file.exists()) {
                try {
                    newMp3 = new Mp3s();
                    // Files ending in .mp3 are read with jaudiotagger, whose length is in seconds:
                    // 215 s becomes 215000 ms, and their rating comes from the MP3 tag reader, 0
                    // if that fails. Other files use MediaMetadataRetriever, whose duration is
                    // already in milliseconds and becomes 0 when absent, with rating 0.
                    if (file.getAbsolutePath().toLowerCase().endsWith(".mp3")) {
                        MP3File jAudioTaggerFile = (MP3File) AudioFileIO.read(file);
                        Tag tag = jAudioTaggerFile.getTag();
                        MP3AudioHeader header = (MP3AudioHeader) jAudioTaggerFile.getAudioHeader();
                        long length = header.getTrackLength() * 1000;
                        newMp3.setArtist(tag.getFirst(FieldKey.ARTIST));
                        newMp3.setAlbum(tag.getFirst(FieldKey.ALBUM));
                        newMp3.setTitle(tag.getFirst(FieldKey.TITLE), file.getAbsolutePath());
                        newMp3.setGenre(tag.getFirst(FieldKey.GENRE));
                        newMp3.setYear(Utils.parseYear(tag.getFirst(FieldKey.YEAR)));
                        newMp3.setTrack(Utils.parseTrack(tag.getFirst(FieldKey.TRACK)));
                        newMp3.setLength(length);

                        try {
                            MP3 mp3ForTag = new MP3(file);
                            newMp3.setRating(mp3ForTag.getRating());
                        } catch (Exception e) {
                            e.printStackTrace();
                            log.error("Error: ", e);
                            newMp3.setRating(0f);
                        }
                    } else {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(file.getAbsolutePath());
                        String durationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        long duration;
                        if (durationString != null) {
                            duration = Long.parseLong(durationString);
                        } else {
                            duration = 0;
                        }
                        newMp3.setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
                        newMp3.setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
                        newMp3.setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), file.getAbsolutePath());
                        newMp3.setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                        newMp3.setYear(Utils.parseYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)));
                        newMp3.setTrack(Utils.parseTrack(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER)));
                        newMp3.setLength(duration);
                        newMp3.setRating(0f);
                        retriever.release();
                    }

                    // Id 0 is set as the track has no database row.
                    newMp3.setId(0);
                    newMp3.setFilePath(file.getAbsolutePath());
                    newMp3.setDateAdded(new Date().toString());
                    newMp3.setPlay("true");
                    newMp3.setOveralRating(0.0);
                    newMp3.setTimesPlayed(0);
                    newMp3.setTimesPressed(0);
                    newMp3.setTimesRepeated(0);
                    newMp3.setTimesPlayedTillEnd(0);
                    newMp3.setTimesSwiped(0);
                    newMp3.setTimesBeforeTen(0);
                    newMp3.setAvLengthPlayedString("");
                    newMp3.setAvLengthPlayed();

                    ShuffleEmUpRating sRate = new ShuffleEmUpRating();
                    newMp3.setOveralRating(sRate.calculateRating(newMp3));
                    log.info("Mp3s created...: " + newMp3.getArtist() + " - " + newMp3.getTitle());
                    return newMp3;

                } catch (IOException e) {
                    log.error("Error", e);
                    e.printStackTrace();
                } catch (CannotReadException e) {
                    log.error("Error", e);
                    e.printStackTrace();
                } catch (ReadOnlyFileException e) {
                    log.error("Error", e);
                    e.printStackTrace();
                } catch (InvalidAudioFrameException e) {
                    log.error("Error", e);
                    e.printStackTrace();
                } catch (TagException e) {
                    log.error("Error", e);
                    e.printStackTrace();
                } catch (Exception e) {
                    log.error("Error", e);
                    e.printStackTrace();
                }
            }
            // reading failed or the file is missing
            newMp3 = null;
        } else {
            // The first element of the id array from the path lookup is parsed to fetch the stored
            // track.
            newMp3 = mp3DatabaseData.getMp3(Long.parseLong(mp3DatabaseData.getIdFromPath("Collection", "FilePath", filePath)[0]));
            log.info("Mp3s created from database...: " + newMp3.getArtist() + " - " + newMp3.getTitle());
        }

        return newMp3;
    }

    /**
     * Each start command refreshes the notification while playing, then runs the named action. A
     * null intent gives an empty action, which matches nothing. START_NOT_STICKY asks the system
     * not to recreate the service after it is killed unless start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log.info("onStartCommand()");
        if (mediaPlayer.getPlayWhenReady()) {
            setNotificationPlay();
        }

        if (intent != null) {
            action = intent.getAction();
        } else {
            action = "";
        }

        if (action.equals("Prepare")) {
            log.info("Prepare");
            mp3Path = intent.getExtras().getString("mp3Path");
            prepareMp3(mp3Path);
        } else if(action.equals("Play")) {
            log.info("Play");
            play(playTrack);
        } else if (action.equals("HeadsetPlay")) {
            log.info("Play");
            if (isPhoneIdle()) {
                play(playTrack);
            }
        } else if (action.equals("PlayMedia")) {
            log.info("PlayMedia");
            playMedia();
        } else if (action.equals("Pause")) {
            log.info("Pause");
            pause();
        } else if (action.equals("NextTrack")) {
            log.info("NextTrack");
            nextTrack();
        } else if (action.equals("Previous")) {
            log.info("Previous");
            previousTrack();
        } else if (action.equals("Forward")) {
            log.info("Forward");
            forward();
        } else if (action.equals("Backward")) {
            log.info("Backward");
            backward();
        } else if (action.equals("NotificationPlay")) {
            log.info("NotificationPlay");
            setNotificationPlay();
        } else if (action.equals("SetPlayTrackFromOutter")) {
            log.info("SetPlayTrackFromOutter");
            // The index extra holds the track's database id.
            Long mp3Id = intent.getExtras().getLong("index");
            Mp3s setPlayTrack = mp3DatabaseData.getMp3(mp3Id);
            setPlayTrackFromOutter(setPlayTrack);
        } else if (action.equals("LoadSongToPlay")) {
            log.info("LoadSongToPlay");
            loadSongToPlay(playTrack);
        } else if (action.equals("LoadNextSong")) {
            log.info("LoadNextSong");
            loadNextSong();
        } else if (action.equals("LoadNextSongFromAlbum")) {
            log.info("LoadNextSong");
            loadTempPlaylistFromPref();
        } else if (action.equals("ZeroRating")) {
            log.info("ZeroRating");
            Float rating = intent.getExtras().getFloat("Rating");
            Long songListID = intent.getExtras().getLong("mp3ID");
            zeroRating(songListID, rating);
        } else if (action.equals("FilePlay")) {
            log.info("FilePlay: " + intent.getExtras().getString("filePath"));
            File selectedFile = new File(intent.getExtras().getString("filePath"));
            filePlay(createMp3sFromFile(intent.getExtras().getString("filePath")));
        } else if (action.equals("HeadsetButtonClick")) {
            headsetButtonClick();
        }
        return START_NOT_STICKY;
    }

    /**
     * Putting the song at the queue head makes nextTrack play it at once. A file that could not be
     * read (null) is not queued, and playback goes on as it was.
     */
    private static void filePlay(Mp3s newSong) {
        if (newSong != null) {
            playList.add(0, newSong);
            MediaPlayerService.nextTrack();
        }
    }

    public static NotificationManager getNotificationManager() {
        log.info("getNotificationManager()");
        return notificationManager;
    }

    public static ShuffleEmUpPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public static boolean isPhoneIdle() {
        log.info("isPhoneIdle()");
        return phoneIdle;
    }

    /**
     * Saves the position if playing, releases the player, stops listening to calls, unregisters
     * the button and broadcast receivers, gives up focus, sets the paused notification, tells the
     * backup manager data changed and closes the database. The static queue and history stay in
     * memory.
     */
    @Override
    public void onDestroy() {
        log.info("onDestroy");
        super.onDestroy();
        if (mediaPlayer != null) {
            if (mediaPlayer.getPlayWhenReady()) {
                prefEditor.putLong("nowPlayingDuration", mediaPlayer.getCurrentPosition()).commit();
            }
            mediaPlayer.release();
        }
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        audioManager.unregisterMediaButtonEventReceiver(remoteControlResponder);
        unregisterReceiver(serviceActiveReceiver);
        abandonAudioFocus();
        setNotificationPause();
        backupManager.dataChanged();
        mp3DatabaseData.close();
    }

    /**
     * Saves the position and releases the player, leaving mediaPlayer null.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            prefEditor.putLong("nowPlayingDuration", mediaPlayer.getCurrentPosition()).commit();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Counts headset clicks in a burst: the first schedules the action 2000 ms later and blocks
     * further scheduling, and each click under 500 ms after the previous adds one. Example: clicks
     * at 0, 300 and 700 ms give a count of 3, so previousTrack runs; two quick clicks skip ahead,
     * and one click, four clicks or clicks 500 ms or more apart toggle play/pause.
     */
    private void headsetButtonClick() {
        log.info("headsetButtonClick()");
        lastClick = currentClick;
        currentClick = System.currentTimeMillis();
        log.info("headsetButtonClick: clickCount: " + clickCount);
        if (callButtonClick) {
            log.info("Called buttonAction()");
            // The Handler binds to the thread running onStartCommand, the main thread, so the
            // action runs there too.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    log.info("buttonAction()");
                    if (clickCount == 2) {
                        log.info("buttonAction(): Double Click");
                        nextTrack();
                    } else if (clickCount == 3) {
                        log.info("buttonAction(): Triple Click");
                        previousTrack();
                    } else {
                        log.info("buttonAction(): Single Click");
                        play(getPlayTrack());
                    }
                    clickCount = 1;
                    callButtonClick = true;
                }
            }, CLICK_OVER);
            callButtonClick = false;
        }
        // The click is counted after scheduling, so the first click of a burst compares against
        // the last click of the previous burst, normally too far back to count.
        if (currentClick - lastClick < CLICK_DELAY) {
            clickCount++;
        }
    }

    /**
     * Same decision as the delayed headset action, but scheduled on a java.util.Timer, whose task
     * runs on the timer's own thread instead of the main thread.
     */
    private void buttonAction() {
        Timer countDownTimer = new Timer();
        countDownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                log.info("buttonAction()");
                if (clickCount == 2) {
                    log.info("buttonAction(): Double Click");
                    nextTrack();
                } else if (clickCount == 3) {
                    log.info("buttonAction(): Triple Click");
                    previousTrack();
                } else {
                    log.info("buttonAction(): Single Click");
                    play(getPlayTrack());
                }
                clickCount = 1;
                callButtonClick = true;
            }
        }, CLICK_OVER);
    }

}
