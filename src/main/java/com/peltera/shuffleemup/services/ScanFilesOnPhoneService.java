/*
 * Walks the configured scan paths for song and playlist files, turns each new one into a database
 * row, and keeps a progress notification and a "Recently Added" playlist in step with that work.
 * onCreate opens the database and reads the comma-separated scan paths, and onStartCommand picks a
 * task by intent action. A scan fills listOfMp3s through scanForFiles, then routes each file to
 * mp3File, m3uFile or notMp3File by extension; the two song readers fall back to tryAgain when
 * reading fails. Background threads and main-thread callbacks share the counters and the
 * notification builder, so the methods touching them are synchronized on the instance, while the
 * tasks hold the class lock.
 */
package com.peltera.shuffleemup.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.beaglebuddy.id3.enums.PictureType;
import com.beaglebuddy.mp3.MP3;
import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.data.Mp3s;
import com.peltera.shuffleemup.database.Mp3DatabaseData;
import com.peltera.shuffleemup.utilities.ConfigureLog4J;
import com.peltera.shuffleemup.utilities.CreateM3U;
import com.peltera.shuffleemup.utilities.Log4jExceptionHandler;
import com.peltera.shuffleemup.utilities.ParsePlaylist;
import com.peltera.shuffleemup.utilities.ShuffleEmUpRating;
import com.peltera.shuffleemup.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;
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
 * Started service driven by the intent action. "Scan" inserts supported files not yet in the
 * Collection table. "Clean" deletes rows whose file is gone or was not found under the scan paths.
 * Both then rebuild the Artist, Album and Search tables in a chain of tasks, and the last task
 * calls stopSelf; a scan that added nothing stops at once. These tasks run one at a time.
 */
public class ScanFilesOnPhoneService extends Service
{
    private static final Logger log = Logger.getLogger(ScanFilesOnPhoneService.class.getSimpleName());

    /**
     * Used at the very start of onCreate, before the uncaught exception handler is installed and
     * before anything else logs.
     */
    private ConfigureLog4J configureLog4J = new ConfigureLog4J();

    /**
     * Primary external storage root; the first entry of the default scan path list.
     */
    private static final String SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Set only by parseScanPaths, and only when getRemovableStorage finds a volume. Until then it
     * stays null, and string concatenation writes the text "null" as the second default scan path.
     */
    private static String EXT_SD_PATH;
    /**
     * Same folder as rootDir. createShufflePath makes sure it exists, and it is the last default
     * scan path, so playlists written here are found by a later scan.
     */
    private static final String SHUFFLE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ShuffleEmUp/Playlists";
    /**
     * Read once in onCreate, so a changed "scanPaths" preference only takes effect when the
     * service is created again.
     */
    private String [] scanPaths;
    /**
     * Static, assigned in onCreate; loadMp3sFromFiles reads "excludeRingtone" from it.
     */
    private static SharedPreferences settingPrefs;
    private Mp3DatabaseData mp3DatabaseData;
    /**
     * During a scan, counts inserted songs and playlists and decides whether the table rebuild
     * runs. During a clean, it counts database rows checked so far, which drives the percent.
     */
    private int fileCounter;
    /**
     * Number of rows removed by a clean pass. It is reset only when that pass finds files on disk.
     */
    private int deletedCount;
    /**
     * Shared by both tasks, which hold the class lock while they use it. scanForFiles clears it
     * and refills it.
     */
    private ArrayList<File> listOfMp3s = new ArrayList<>();
    /**
     * Both are recreated by showNotification on every start command. Each later update edits this
     * one builder, so settings such as auto-cancel and the last content info carry into every
     * notify that follows.
     */
    private NotificationManager scanNotificationManager;
    private Notification.Builder scanBuilder;
    /**
     * Paths for the "Recently Added" playlist, newest first. A new list is made for each Scan
     * start and is written out by createNewPlaylist.
     */
    private ArrayList<String> newPlaylistArray;
    /**
     * Upper bound applied by addToPlaylistArray. With 50 entries, adding X puts X at index 0 (51
     * entries) and drops the last one, back to 50.
     */
    private int maxPlaylistSize = 50;
    /**
     * Serves as the file name, with ".m3u" added, and as the Playlist row name that
     * createNewPlaylist looks up.
     */
    private String recentlyAddedPlaylistFileName = "Recently Added";
    /**
     * True at each Scan start, so the first addToPlaylistArray call loads the entries already
     * stored in the playlist file, and only that call does.
     */
    private boolean firstRecentlyAdded;
    static File rootDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "ShuffleEmUp/Playlists");


    @Override
    public void onCreate()
    {
        configureLog4J.configure();
        // The default handler is process-wide, so crashes on any thread, including task threads,
        // go to the Log4j handler from here on.
        Thread.setDefaultUncaughtExceptionHandler(new Log4jExceptionHandler(this));
        super.onCreate();
        // One database object per service instance, opened before any task can run; every task and
        // helper goes through it.
        mp3DatabaseData = new Mp3DatabaseData(this);
        mp3DatabaseData.open();
        // Get our Settings preferences
        settingPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Create ShuffleEmUp Path Location
        createShufflePath();
        // Get scanned paths
        scanPaths = parseScanPaths(settingPrefs);
    }

    /**
     * Each start resets fileCounter and posts a fresh notification, then launches the matching
     * first task. The task gets the listOfMp3s field itself as its argument, so listOfMp3s[0]
     * inside the task is the same list that scanForFiles clears and fills.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        log.info("loadFilesRunnable()");
        // A null intent leaves task empty, so neither branch runs: the notification is shown and
        // the service stops.
        String task = "";
        if (intent != null)
        {
            task = intent.getAction();
        }
        fileCounter = 0;
        showNotification();
        if (task.equals("Scan"))
        {
            log.info("Scanning");
            // The new list and the raised flag make the first added song pull the stored playlist
            // entries in before it prepends itself.
            newPlaylistArray = new ArrayList<>();
            firstRecentlyAdded = true;
            // The thread pool lets tasks from different starts run on separate threads, but each
            // doInBackground waits for the class lock, so their work never overlaps.
            new UpdateDatabaseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, listOfMp3s);
        }
        else if (task.equals("Clean"))
        {
            log.info("Cleaning");
            new CleanUpDatabaseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, listOfMp3s);
        }
        else
        {
            // No recognized action: nothing was started, so nothing else would stop the service.
            stopSelf();
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return Service.START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private void showNotification()
    {
        // Everything goes under id 101 except the database messages, which use 102.
        scanNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        scanBuilder = new Notification.Builder(this);
        scanBuilder.setOngoing(true);
        scanBuilder.setContentTitle(getString(R.string.app_name));
        scanBuilder.setSmallIcon(R.drawable.repeat_shuffle);
        // Colour, priority, category and lock-screen visibility are only set from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            scanBuilder.setColor(getResources().getColor(R.color.holo_blue_light));
            scanBuilder.setPriority(Notification.PRIORITY_HIGH);
            scanBuilder.setCategory(Notification.CATEGORY_PROGRESS);
            scanBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        String message = getResources().getString(R.string.scanning_for_mp3s);
        scanBuilder.setContentText(message);
        // The notification is posted twice. The first post is plain; the second adds light
        // defaults and auto-cancel, which then stay on the builder for every later update.
        scanNotificationManager.notify(101, scanBuilder.getNotification());
        scanBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
        scanBuilder.setAutoCancel(true);
        scanNotificationManager.notify(101, scanBuilder.getNotification());
    }

    /**
     * mkdirs also creates the ShuffleEmUp folder when it does not exist yet.
     */
    private void createShufflePath()
    {
        File shufflePath = new File(SHUFFLE_PATH);
        if(!shufflePath.isDirectory())
        {
            shufflePath.mkdirs();
        }
    }

    // ----------------- Files Scan Logic --------------------------

    private void scanForFiles(Boolean clean)
    {
        // Emptying first means the list holds only this pass's result, since every scan and clean
        // reuses the same field.
        listOfMp3s.clear();
        for(int i = 0; i < scanPaths.length; i++)
        {
            if(scanPaths.length > 0)
            {
                File file = new File(scanPaths[i]);
                if(file != null)
                {
                    // With clean false, files already in Collection are left out. With clean true,
                    // every matching file is kept, so the clean pass can compare the full set on
                    // disk against the database.
                    loadMp3sFromFiles(file, clean);
                }
            }
        }
    }

    /**
     * This checks if a file is wanted for the library.
     *
     * @param file
     *            is the file to be tested.
     * @return true is returned if the file is allowed.
     */
    private boolean isFormat(File file)
    {
        // The test is case-insensitive and only looks at the end of the name. "Song.MP3" and
        // "mix.m3u8" are accepted; "song.mp3.bak" is not.
        return file.getName().toLowerCase().endsWith(".mp3") || file.getName().toLowerCase().endsWith(".m4a") || file.getName().toLowerCase().endsWith(".m3u") ||
                file.getName().toLowerCase().endsWith(".m3u8");
    }

    /**
     * This checks if the selected folder is a folder with media files or ringtone files.
     *
     * @param dir
     *            is the folder that is being tested.
     * @return false is returned if the folder is not wanted.
     */
    private boolean isMusic(File dir)
    {
        // The test is a substring match on the lower-cased absolute path, so it hits any folder on
        // the way down. For example, "/storage/emulated/0/Music/Alarm Clock" contains "/alarm" and
        // is skipped along with everything below it. Note that "/ui" also matches a folder such as
        // "/uiSongs".
        if (dir.getAbsolutePath().toLowerCase().contains("/ringtone") ||
                dir.getAbsolutePath().toLowerCase().contains("/ringtones") ||
                dir.getAbsolutePath().toLowerCase().contains("/notification_sound") ||
                dir.getAbsolutePath().toLowerCase().contains("/notification_sounds") ||
                dir.getAbsolutePath().toLowerCase().contains("/notification") ||
                dir.getAbsolutePath().toLowerCase().contains("/notifications") ||
                dir.getAbsolutePath().toLowerCase().contains("/alarm") ||
                dir.getAbsolutePath().toLowerCase().contains("/alarms") ||
                dir.getAbsolutePath().toLowerCase().contains("/media") ||
                dir.getAbsolutePath().toLowerCase().contains("/ui"))
            return false;
        else
            return true;
    }

    /**
     * This collects the supported files below the selected location into the list of files to process.
     *
     * @param dir
     *            is the selected directory to scan.
     */
    private void loadMp3sFromFiles(File dir, Boolean clean)
    {
        log.info("loadMp3sFromFiles()");
        File[] files = null;
        // A plain file path lists its parent folder, so all of that file's siblings are processed,
        // not just the file itself.
        if (dir.isFile())
        { // it is a file so get its parent as the current directory
            files = dir.getParentFile().listFiles();
        }
        else if (dir.isDirectory())
        { // It is a directory so list files
            // The setting defaults to true when it has never been saved, so ringtone-style folders
            // are skipped unless the user turns the setting off.
            if (settingPrefs.getBoolean("excludeRingtone", true))
            { // Exclude the directory if it is one of particular names
                if (isMusic(dir))
                { // it is media directory so use it
                    files = dir.listFiles();
                }
            }
            else
            { // if requested to include everything
                files = dir.listFiles();
            }
        }
        // If some files within a directory
        if (files != null)
        {
            int length = files.length;
            for (int i = 0; i < length; i++)
            { // For all files
                File file = files[i];
                // Anything that is not a plain file is handed back to this method. Folders are
                // then walked depth-first, and entries that are neither file nor folder give a
                // null listing and add nothing.
                if (file.isFile())
                { // For each file
                    if (isFormat(file))
                    { // Check whether it is of supported format
                        // Adding to list if not already in the database
                        if (!clean)
                        {
                            // One database lookup per matching file, keyed on the full absolute
                            // path. A file moved to a new folder therefore counts as new.
                            if (!mp3DatabaseData.alreadyInDatabase("Collection", "FilePath", file.getAbsolutePath()))
                            {
                                listOfMp3s.add(file);
                            }
                        }
                        else
                        {
                            listOfMp3s.add(file);
                        }
                    }
                }
                else
                { // It is a directory so make a recursive call
                    loadMp3sFromFiles(file, clean);
                }
            }
        }
    }

    /**
     * Reads .m4a files, the only format from isFormat that is not routed elsewhere, through the
     * platform MediaMetadataRetriever. It builds one Mp3s with zeroed play statistics, inserts it,
     * then counts it and prepends it to the Recently Added list.
     */
    private void notMp3File(File file)
    {
        log.info("notMp3File(...)");
        Mp3s mp3ToAdd = new Mp3s();
        try
        {
            // Build the retriever
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Set data source
            retriever.setDataSource(file.getAbsolutePath());
            String tempLength = null;
            long length = 0;

            // Get duration in millisecond; may be null
            tempLength = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Check if it is valid
            if (tempLength != null)
            { // Set it if valid
                // The duration comes back in milliseconds as text, e.g. "215000" gives 215000. A
                // missing value leaves the length at 0.
                length = Long.parseLong(tempLength);
            }

            mp3ToAdd.setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            mp3ToAdd.setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
            mp3ToAdd.setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), file.getAbsolutePath());
            mp3ToAdd.setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
            mp3ToAdd.setYear(Utils.parseYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)));
            mp3ToAdd.setTrack(Utils.parseTrack(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER)));
            mp3ToAdd.setLength(length);
            retriever.release();
            // No rating is read from these files, so they start at 0.
            mp3ToAdd.setRating(0);
            mp3ToAdd.setFilePath(file.getAbsolutePath());
            mp3ToAdd.setDateAdded(new Date().toString());
            mp3ToAdd.setPlay("true");
            mp3ToAdd.setOveralRating(0.0);
            mp3ToAdd.setTimesPlayed(0);
            mp3ToAdd.setTimesPressed(0);
            mp3ToAdd.setTimesRepeated(0);
            mp3ToAdd.setTimesPlayedTillEnd(0);
            mp3ToAdd.setTimesSwiped(0);
            mp3ToAdd.setTimesBeforeTen(0);
            mp3ToAdd.setAvLengthPlayedString("");
            mp3ToAdd.setAvLengthPlayed();
            // calculateRating reads the counters set just above, so they must be filled in before
            // this call.
            ShuffleEmUpRating shuffleEmUpRating = new ShuffleEmUpRating();
            mp3ToAdd.setOveralRating(shuffleEmUpRating.calculateRating(mp3ToAdd));
            mp3DatabaseData.insertIntoDatabase(mp3ToAdd);
            log.info("Added MP3: " + mp3ToAdd.getTitle());
            // Counting and playlist entry happen only after the insert has returned, so a row that
            // failed to insert is neither counted nor listed.
            increaseFileCounter();
            addToPlaylistArray(mp3ToAdd.getFilePath());
        }
        catch (Exception e)
        {
            // The partly filled mp3ToAdd is passed on. tryAgain sets every field again, so values
            // from the failed attempt do not survive.
            tryAgain(file, mp3ToAdd);
            e.printStackTrace();
            log.error("Error", e);
        }
    }

    /**
     * Reads tags and length with JAudioTagger. Only names ending in ".mp3" are routed here, which
     * is what the MP3File cast relies on. If the file has no tag, getTag gives null and the first
     * getFirst throws; the generic catch then sends the file to tryAgain.
     */
    private void mp3File(File file)
    {
        log.info("mp3File(...)");
        Mp3s mp3ToAdd = new Mp3s();

        try
        {
            // Get Tag from mp3 file using JAudioTagger
            MP3File mp3file = (MP3File)AudioFileIO.read(file);
            Tag tag = mp3file.getTag();
            MP3AudioHeader header = (MP3AudioHeader)mp3file.getAudioHeader();
            // The header gives whole seconds, so 215 becomes 215000 ms. The product is computed in
            // int before it is widened to long.
            long length = header.getTrackLength() * 1000; //Multiply length by 1000 as it is returning in seconds.

            mp3ToAdd.setArtist(tag.getFirst(FieldKey.ARTIST));
            mp3ToAdd.setAlbum(tag.getFirst(FieldKey.ALBUM));
            mp3ToAdd.setTitle(tag.getFirst(FieldKey.TITLE), file.getAbsolutePath());
            mp3ToAdd.setGenre(tag.getFirst(FieldKey.GENRE));
            mp3ToAdd.setYear(Utils.parseYear(tag.getFirst(FieldKey.YEAR)));
            mp3ToAdd.setTrack(Utils.parseTrack(tag.getFirst(FieldKey.TRACK)));
            mp3ToAdd.setLength(length);
            // If only this second library fails, the rating falls back to 0 and the tag data read
            // above is kept.
            try
            {
                // Get rating from MP3 file using MP3 library
                com.beaglebuddy.mp3.MP3 mp3 = new com.beaglebuddy.mp3.MP3(file);
                mp3ToAdd.setRating(mp3.getRating());
            }
            catch (Exception e)
            {
                e.printStackTrace();
                log.error("Error: ", e);
                mp3ToAdd.setRating(0);
            }
            mp3ToAdd.setFilePath(file.getAbsolutePath());
            mp3ToAdd.setDateAdded(new Date().toString());
            mp3ToAdd.setPlay("true");
            mp3ToAdd.setOveralRating(0.0);
            mp3ToAdd.setTimesPlayed(0);
            mp3ToAdd.setTimesPressed(0);
            mp3ToAdd.setTimesRepeated(0);
            mp3ToAdd.setTimesPlayedTillEnd(0);
            mp3ToAdd.setTimesSwiped(0);
            mp3ToAdd.setTimesBeforeTen(0);
            mp3ToAdd.setAvLengthPlayedString("");
            mp3ToAdd.setAvLengthPlayed();
            ShuffleEmUpRating shuffleEmUpRating = new ShuffleEmUpRating();
            mp3ToAdd.setOveralRating(shuffleEmUpRating.calculateRating(mp3ToAdd));
            mp3DatabaseData.insertIntoDatabase(mp3ToAdd);
            log.info("Added MP3: " + mp3ToAdd.getTitle());
            increaseFileCounter();
            addToPlaylistArray(mp3ToAdd.getFilePath());
        }
        catch (IOException e)
        {
            // Every catch below does the same thing: retry the file with the platform reader, then
            // log the first failure.
            tryAgain(file, mp3ToAdd);
            e.printStackTrace();
            log.error("Error", e);
        }
        catch (CannotReadException e)
        {
            tryAgain(file, mp3ToAdd);
            e.printStackTrace();
            log.error("Error", e);
        }
        catch (ReadOnlyFileException e)
        {
            tryAgain(file, mp3ToAdd);
            e.printStackTrace();
            log.error("Error", e);
        }
        catch (InvalidAudioFrameException e)
        {
            tryAgain(file, mp3ToAdd);
            e.printStackTrace();
            log.error("Error", e);
        }
        catch (TagException e)
        {
            tryAgain(file, mp3ToAdd);
            e.printStackTrace();
            log.error("Error", e);
        }
        catch (Exception e)
        {
            tryAgain(file, mp3ToAdd);
            e.printStackTrace();
            log.error("Error", e);
        }
    }

    /**
     * Fallback reader using MediaMetadataRetriever, with the same fields and defaults as
     * notMp3File. If this also throws, the error is only logged: the file is not inserted, counted
     * or listed. Because it is still missing from Collection, the next scan will try it again.
     */
    private void tryAgain(File file, Mp3s mp3ToAdd)
    {
        log.info("tryAgain(...)");
        try
        {
            // Build the retriever
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Set data source
            retriever.setDataSource(file.getAbsolutePath());
            String tempLength = null;
            long length = 0;

            // Get duration in millisecond; may be null
            tempLength = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Check if it is valid
            if (tempLength != null)
            { // Set it if valid
                length = Long.parseLong(tempLength);
            }

            mp3ToAdd.setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            mp3ToAdd.setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
            mp3ToAdd.setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), file.getAbsolutePath());
            mp3ToAdd.setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
            mp3ToAdd.setYear(Utils.parseYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)));
            mp3ToAdd.setTrack(Utils.parseTrack(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER)));
            mp3ToAdd.setLength(length);
            retriever.release();
            mp3ToAdd.setRating(0);
            mp3ToAdd.setFilePath(file.getAbsolutePath());
            mp3ToAdd.setDateAdded(new Date().toString());
            mp3ToAdd.setPlay("true");
            mp3ToAdd.setOveralRating(0.0);
            mp3ToAdd.setTimesPlayed(0);
            mp3ToAdd.setTimesPressed(0);
            mp3ToAdd.setTimesRepeated(0);
            mp3ToAdd.setTimesPlayedTillEnd(0);
            mp3ToAdd.setTimesSwiped(0);
            mp3ToAdd.setTimesBeforeTen(0);
            mp3ToAdd.setAvLengthPlayedString("");
            mp3ToAdd.setAvLengthPlayed();
            ShuffleEmUpRating shuffleEmUpRating = new ShuffleEmUpRating();
            mp3ToAdd.setOveralRating(shuffleEmUpRating.calculateRating(mp3ToAdd));
            mp3DatabaseData.insertIntoDatabase(mp3ToAdd);
            log.info("Added MP3: " + mp3ToAdd.getTitle());
            increaseFileCounter();
            addToPlaylistArray(mp3ToAdd.getFilePath());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            log.error("Error", e);
        }
    }

    private void m3uFile(File file)
    {
        log.info("m3uFile(...) file path: " + file.getName());
        // The playlist name is the file name without its extension, so "Road Trip.m3u8" becomes
        // "Road Trip". A file is skipped whenever a Playlist row of that name exists, wherever
        // that row's file is.
        if(!mp3DatabaseData.alreadyInDatabase("Playlist", "Name", FilenameUtils.removeExtension(file.getName())))
        {
            ParsePlaylist parsePlaylist = new ParsePlaylist(file);
            log.info("ParsePlaylist Size: " + parsePlaylist.getAllSongs().size());
            log.info("Contains: " + Arrays.deepToString(parsePlaylist.getAllSongs().toArray()));
            // Playlists with no entries are not stored. The stored row takes the first entry's
            // index-4 field, the same field that addToPlaylistArray reads as a song path.
            if(parsePlaylist.getAllSongs().size() > 0)
            {
                mp3DatabaseData.insertIntoPlaylistDatabase(FilenameUtils.removeExtension(file.getName()), file.getAbsolutePath(),
                        parsePlaylist.getAllSongs().size(), (parsePlaylist.getAllSongs().get(0))[4]);
                // Playlists count toward fileCounter, so a scan that finds only playlists still
                // triggers the table rebuild.
                increaseFileCounter();
            }
        }
    }

    /**
     * Synchronized so that background inserts and the one-time load of stored entries do not
     * interleave on newPlaylistArray.
     */
    private synchronized void addToPlaylistArray(String mp3)
    {
        log.info("addToPlaylistArray()");
        File fileLocation = new File(rootDir, recentlyAddedPlaylistFileName + ".m3u");
        if(firstRecentlyAdded)
        {
            // With no stored file, the list starts with just the new paths.
            if(fileLocation.exists())
            {
                ParsePlaylist parsePlaylist = new ParsePlaylist(fileLocation);
                ArrayList<String[]> storedSongs = parsePlaylist.getAllSongs();
                for(String[] song : storedSongs)
                {
                    // The stored entries keep their file order, newest first. A file holding
                    // A, B, C and a new X then gives X, A, B, C.
                    newPlaylistArray.add(song[4]);
                }
            }
            firstRecentlyAdded = false;
        }
        // The cap only stops the list from growing. If more than 50 entries were loaded from the
        // file, each add also drops one, so the length stays where it was.
        if(newPlaylistArray.size() < maxPlaylistSize)
        {
            newPlaylistArray.add(0, mp3);
        }
        else
        {
            newPlaylistArray.add(0, mp3);
            newPlaylistArray.remove(newPlaylistArray.size()-1);
        }
    }

    /**
     * Called on the main thread after a scan that added something. The existence check goes
     * through MediaPlayerService's database object rather than this service's. If the Playlist row
     * exists, the file is rewritten in place; otherwise CreateM3U creates it by name.
     */
    private void createNewPlaylist()
    {
        log.info("createNewPlaylist() Size: " + newPlaylistArray.size());
        File fileLocation = new File(rootDir, recentlyAddedPlaylistFileName + ".m3u");
        if(MediaPlayerService.getMp3DatabaseData().alreadyInDatabase("Playlist", "Name", recentlyAddedPlaylistFileName))
        {
            CreateM3U.savePlaylist(fileLocation.getAbsolutePath(), newPlaylistArray);
        }
        else
        {
            CreateM3U.createFile(recentlyAddedPlaylistFileName, newPlaylistArray);
        }
    }

    /**
     * Finds the first song of the artist that has embedded album art and returns its file path
     */
    private String getArtistArt(String artist)
    {
        // Index 2 of each row is the song's file path, as read here and returned below.
        ArrayList<String[]> tempArrayList = mp3DatabaseData.getAllArtistSongs(artist);
        int counter = 0;
        boolean found = false;
        // The loop tries songs in list order until one has art. .mp3 files are checked for a
        // front-cover picture, other files for any embedded picture. Any error on a song is logged
        // and the next song is tried.
        while(!found && counter < tempArrayList.size())
        {
            String filePath = tempArrayList.get(counter)[2];
            try
            {
                if (filePath.toLowerCase().endsWith(".mp3"))
                {
                    com.beaglebuddy.mp3.MP3 mp3 = new com.beaglebuddy.mp3.MP3(tempArrayList.get(counter)[2]);
                    if(mp3.getPicture(PictureType.FRONT_COVER) != null)
                    {
                        found = true;
                        log.info("album art found");
                    }
                    else
                    {
                        log.info("Album Art null value");
                    }
                }
                else
                {
                    MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
                    metaRetriver.setDataSource(filePath);
                    if(metaRetriver.getEmbeddedPicture() != null)
                    {
                        found = true;
                        log.info("album art found");
                    }
                    else
                    {
                        log.info("Album Art null value");
                    }
                    metaRetriver.release();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                log.error("Error", e);
            }
            catch (Throwable e)
            {
                e.printStackTrace();
                log.error("Error", e);
            }
            // The counter also moves past the song that had art, so counter - 1 is its index. With
            // three songs and art on the second, found is set at 1, counter becomes 2, and index 1
            // is returned. When no song has art, the path of the last song is returned.
            counter++;
        }
        return tempArrayList.get(counter - 1)[2];
    }

    // --------------- Notification Counter Methods --------------------

    private synchronized void increaseFileCounter()
    {
        fileCounter++;
    }

    private synchronized void displayScanNotification(double percent)
    {
        // The condition is true only for exactly 1, which selects the singular text; 0 and 2 or
        // more use the plural. The percent is truncated, so 49.9 shows as 49.
        if(fileCounter <= 1 && fileCounter != 0)
        {
            String message = getResources().getString(R.string.scanning_for_mp3s) + " " + fileCounter + " " + getResources().getString(R.string.mp3_added);
            scanBuilder.setContentText(message);
            scanBuilder.setContentInfo((int)percent + getString(R.string.percent_completed));
            scanNotificationManager.notify(101, scanBuilder.getNotification());
        }
        else
        {
            String message = getResources().getString(R.string.scanning_for_mp3s) + " " + fileCounter + " " + getResources().getString(R.string.mp3s_added);
            scanBuilder.setContentText(message);
            scanBuilder.setContentInfo((int)percent + getString(R.string.percent_completed));
            scanNotificationManager.notify(101, scanBuilder.getNotification());
        }
    }

    private synchronized void scanCompleteNotification()
    {
        log.info("Scan Complete!!!");
        // Same singular rule as the progress text. Clearing ongoing lets the user dismiss the
        // result.
        if(fileCounter <= 1 && fileCounter != 0)
        {
            String message = getResources().getString(R.string.scanning_complete) + " " + fileCounter + " " + getResources().getString(R.string.mp3_added1);
            scanBuilder.setContentText(message);
            scanBuilder.setContentInfo("");
            scanBuilder.setOngoing(false);
            scanNotificationManager.notify(101, scanBuilder.getNotification());
        }
        else
        {
            String message = getResources().getString(R.string.scanning_complete) + " " + fileCounter + " " + getResources().getString(R.string.mp3s_added1);
            scanBuilder.setContentText(message);
            scanBuilder.setContentInfo("");
            scanBuilder.setOngoing(false);
            scanNotificationManager.notify(101, scanBuilder.getNotification());
        }
    }

    /**
     * Posted under id 102, so the scan result under 101 stays visible. The "updating" and
     * "updated" messages replace each other in that second slot.
     */
    private synchronized void displayDatabaseNotification(boolean scanning)
    {
        if(scanning)
        {
            String message = getString(R.string.updating_database);
            scanBuilder.setContentText(message);
            scanNotificationManager.notify(102, scanBuilder.getNotification());
        }
        else
        {
            String message = getString(R.string.database_updated);
            scanBuilder.setContentText(message);
            scanNotificationManager.notify(102, scanBuilder.getNotification());
        }
    }

    private synchronized void increaseDeleteCount()
    {
        deletedCount++;
    }

    private synchronized void cleanNotification(double percent)
    {
        // Singular text only when exactly one song was deleted.
        if(deletedCount <= 1 && deletedCount != 0)
        {
            String message = getString(R.string.cleaning) + " " + deletedCount + " " + getString(R.string.song) + " " + getString(R.string.deleted);
            scanBuilder.setContentText(message);
            scanBuilder.setContentInfo((int)percent + getString(R.string.percent_completed));
            scanNotificationManager.notify(101, scanBuilder.getNotification());
        }
        else
        {
            String message = getString(R.string.cleaning) + " " + deletedCount + " " + getString(R.string.songs) + " " + getString(R.string.deleted);
            scanBuilder.setContentText(message);
            scanBuilder.setContentInfo((int)percent + getString(R.string.percent_completed));
            scanNotificationManager.notify(101, scanBuilder.getNotification());
        }
    }

    private synchronized void cleanNotificationComplete()
    {
        // The text reports deletedCount, and clearing ongoing makes the final message dismissible.
        if(fileCounter <= 1 && fileCounter != 0)
        {
            String message = getResources().getString(R.string.scanning_complete) + " " + deletedCount + " " + getResources().getString(R.string.deleted);
            scanBuilder.setContentText(message);
            scanBuilder.setContentInfo("");
            scanBuilder.setOngoing(false);
            scanNotificationManager.notify(101, scanBuilder.getNotification());
        }
        else
        {
            String message = getResources().getString(R.string.scanning_complete) + " " + deletedCount + " " + getResources().getString(R.string.deleted);
            scanBuilder.setContentText(message);
            scanBuilder.setContentInfo("");
            scanBuilder.setOngoing(false);
            scanNotificationManager.notify(101, scanBuilder.getNotification());
        }
    }

    /**
     * First task of a Scan. It collects new files, imports them one by one and reports progress;
     * on completion it hands over to the playlist write and the table rebuild chain.
     */
    private class UpdateDatabaseTask extends AsyncTask<ArrayList<File>, Double, Void>
    {
        @Override
        protected Void doInBackground(ArrayList<File>... listOfMp3s)
        {
            // Scans, cleans and table rebuilds share listOfMp3s and the tables, so one runs at a
            // time, whichever service start it came from.
            synchronized (ScanFilesOnPhoneService.class)
            {
                log.info("UpdateDatabaseTask - onPreExecute()");
                // Getting list of files to be added to database
                scanForFiles(false);
                // Adding each file to database according to its type
                for (int i = 0; i < listOfMp3s[0].size(); i++)
                {
                    if(listOfMp3s[0].get(i).getName().toLowerCase().endsWith(".mp3"))
                    {
                        mp3File(listOfMp3s[0].get(i));
                    }
                    else if(listOfMp3s[0].get(i).getName().toLowerCase().endsWith(".m3u") || listOfMp3s[0].get(i).getName().toLowerCase().endsWith(".m3u8"))
                    {
                        m3uFile(listOfMp3s[0].get(i));
                    }
                    else
                    {
                        notMp3File(listOfMp3s[0].get(i));
                    }
                    // Progress is published before the index advances, so 4 files report 0, 25, 50
                    // and 75. The final state is shown by scanCompleteNotification.
                    publishProgress(((double)i / (double)listOfMp3s[0].size()) * 100);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Double... percent)
        {
            // Runs on the main thread, where the builder is updated.
            displayScanNotification(percent[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            scanCompleteNotification();
            // The rebuild chain, which ends in stopSelf, runs only when something was added.
            // Otherwise the service stops here.
            if(fileCounter > 0) //only run if new files added
            {
                displayDatabaseNotification(true);
                // Written on the main thread before the rebuild starts, so the file holds this
                // scan's additions.
                createNewPlaylist();
                new UpdateArtistDatabaseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else
            {
                stopSelf();
            }
        }
    }

    /**
     * First task of a Clean. It deletes Collection rows whose file is missing, or which no longer
     * turns up under the current scan paths and exclusion setting. It then always starts the
     * rebuild chain.
     */
    private class CleanUpDatabaseTask extends AsyncTask<ArrayList<File>, Double, Void>
    {
        @Override
        protected Void doInBackground(ArrayList<File>... listOfMp3s)
        {
            synchronized (ScanFilesOnPhoneService.class)
            {
                // Getting list of files
                scanForFiles(true);
                // Check if there are any files
                if (listOfMp3s[0].size() > 0)
                {
                    // Get all the MP3's in Collection
                    final ArrayList<String[]> entireDatabase = mp3DatabaseData.getAllShuffleSongs();
                    // Absolute paths of the files on disk, compared exactly against each row's
                    // stored path.
                    ArrayList<String> listOfMp3sArrayList = new ArrayList<>();
                    deletedCount = 0;
                    fileCounter = 0;
                    // The row count is taken before any delete, so it stays the denominator for
                    // the whole pass.
                    int totalInDatabase = entireDatabase.size();

                    if (entireDatabase.size() > 0 && listOfMp3s[0].size() > 0)
                    {
                        // Collect the paths of the scanned files to compare against
                        for(int j = 0; j < listOfMp3s[0].size(); j++)
                        {
                            listOfMp3sArrayList.add(listOfMp3s[0].get(j).getAbsolutePath());
                        }

                        for(int j = 0; j < entireDatabase.size(); j++)
                        {
                            increaseFileCounter();
                            File file = null;
                            try
                            {
                                // Index 2 of each row is the file path, and index 0 is the row id
                                // passed to delete.
                                file = new File(entireDatabase.get(j)[2]);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                log.error("Error", e);
                            }

                            if(!file.exists())
                            {
                                // File does not exist - delete
                                log.info("file does not exist -  deleting");
                                mp3DatabaseData.delete(Long.parseLong(entireDatabase.get(j)[0]));
                                increaseDeleteCount();
                            }
                            else if(!listOfMp3sArrayList.contains((entireDatabase.get(j)[2])))
                            {
                                // In database but not in files list - delete
                                log.info("not in list - deleting");
                                mp3DatabaseData.delete(Long.parseLong(entireDatabase.get(j)[0]));
                                increaseDeleteCount();
                            }
                            // The counter is incremented before this call, so with 200 rows the
                            // updates run from 0.5 to 100.
                            publishProgress(((double) fileCounter / totalInDatabase) * 100);
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Double... percent)
        {
            cleanNotification(percent[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            cleanNotificationComplete();
            // Runs even when nothing was deleted, so the derived tables are always rebuilt after a
            // clean.
            new UpdateArtistDatabaseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Second step after a scan or clean. It empties the Artist table and refills it from the
     * artist list in the database, then starts the album step.
     */
    private class UpdateArtistDatabaseTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            synchronized (ScanFilesOnPhoneService.class)
            {
                mp3DatabaseData.clearTable("Artist");
                ArrayList<String[]> tempArrayList = mp3DatabaseData.getArtistArrayList();
                for(int i = 0; i < tempArrayList.size(); i++)
                {
                    // Each artist row gets its name, the count parsed from field 1 of the row, its
                    // number of albums and the art path from getArtistArt. getArtistArt is also
                    // called again for the log line below, so each artist's files are read twice.
                    mp3DatabaseData.insertIntoArtistDatabase(tempArrayList.get(i)[0], Integer.parseInt(tempArrayList.get(i)[1]),
                            (mp3DatabaseData.getArtistAlbumArrayList(tempArrayList.get(i)[0])).size(), getArtistArt(tempArrayList.get(i)[0]));
                    log.info("Artist Database Entry: " + tempArrayList.get(i)[0] + ", " + tempArrayList.get(i)[1] + ", " +
                            (mp3DatabaseData.getArtistAlbumArrayList(tempArrayList.get(i)[0])).size() + ", " + getArtistArt(tempArrayList.get(i)[0]));
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            log.info("Artist Database Update Complete");
            new UpdateAlbumDatabaseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Third step: empties and refills the Album table, then starts the search step.
     */
    private class UpdateAlbumDatabaseTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            synchronized (ScanFilesOnPhoneService.class)
            {
                mp3DatabaseData.clearTable("Album");
                ArrayList<String[]> tempArrayList = mp3DatabaseData.getAlbumArrayList();
                for(int i = 0; i < tempArrayList.size(); i++)
                {
                    // Fields 1 and 0 are passed in swapped order, and the same pair in original
                    // order looks up the track count. Field 2 is parsed as an int, and field 3 is
                    // passed through.
                    mp3DatabaseData.insertIntoAlbumDatabase(tempArrayList.get(i)[1], tempArrayList.get(i)[0], Integer.parseInt(tempArrayList.get(i)[2]),
                            mp3DatabaseData.getAlbumTracksArrayList(tempArrayList.get(i)[0], tempArrayList.get(i)[1]).size(), tempArrayList.get(i)[3]);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            log.info("Album Database Update Complete");
            new UpdateSearchDatabaseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Last step: rebuilds the Search table from albums, then artists, then songs. Each row is
     * tagged with its kind, and columns that do not apply to that kind are filled with null.
     */
    private class UpdateSearchDatabaseTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            synchronized (ScanFilesOnPhoneService.class)
            {
                // The table is cleared and rebuilt under the class lock, so a search entry can
                // only point at rows that the previous steps finished.
                mp3DatabaseData.clearTable("Search");
                ArrayList<String[]> tempArrayList = mp3DatabaseData.getAllAlbumsArray();
                for(int i = 0; i < tempArrayList.size(); i++)
                {
                    log.info("Adding Album: " + tempArrayList.get(i)[2]);
                    mp3DatabaseData.insertIntoSearchDatabase("Album", tempArrayList.get(i)[2], tempArrayList.get(i)[1], tempArrayList.get(i)[2],
                            tempArrayList.get(i)[3], tempArrayList.get(i)[4], null, null, tempArrayList.get(i)[5], null);
                }
                tempArrayList = mp3DatabaseData.getAllArtistsArray();
                for(int i = 0; i < tempArrayList.size(); i++)
                {
                    log.info("Adding Artist: " + tempArrayList.get(i)[1]);
                    mp3DatabaseData.insertIntoSearchDatabase("Artist", tempArrayList.get(i)[1], tempArrayList.get(i)[1], null, null,
                            tempArrayList.get(i)[2], tempArrayList.get(i)[3], null, tempArrayList.get(i)[4], null);
                }
                tempArrayList = mp3DatabaseData.getSongArrayList();
                for(int i = 0; i < tempArrayList.size(); i++)
                {
                    log.info("Adding Song: " + tempArrayList.get(i)[0]);
                    mp3DatabaseData.insertIntoSearchDatabase("Song", tempArrayList.get(i)[0], tempArrayList.get(i)[1], null, null,
                            null, null, tempArrayList.get(i)[2], tempArrayList.get(i)[6], tempArrayList.get(i)[4]);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            log.info("Search Database Update Complete");
            displayDatabaseNotification(false);
            // The end of the chain: the service stops itself here, or at a scan that added nothing.
            stopSelf();
        }
    }

    @Override
    public void onDestroy()
    {
        log.info("onDestroy");
        scanBuilder.setOngoing(false);
        super.onDestroy();
    }

    //*************** Static Methods **************************


    public static File getRemovableStorage()
    {
        log.info("Environment.getExternalStorageDirectory(): " + Environment.getExternalStorageDirectory());
        // Return the first existing directory listed in the "SECONDARY_STORAGE" system variable
        String value = System.getenv("SECONDARY_STORAGE");
        if (!TextUtils.isEmpty(value))
        {
            String[] paths = value.split(":");
            for (String path : paths)
            {
                log.info("Path: " + path);
                File file = new File(path);
                if (file.isDirectory())
                {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * Static, so other components can compute the same list from their own preferences. A stored
     * "scanPaths" value replaces the default completely. The default joins the primary storage
     * root, the removable volume and the playlist folder with commas, and the string is split on
     * commas into separate paths.
     */
    public static String[] parseScanPaths(SharedPreferences settingPrefs)
    {
        // getRemovableStorage is evaluated twice here, reading the environment each time.
        // EXT_SD_PATH keeps any earlier value when no volume is found.
        if(getRemovableStorage() != null)
        {
            EXT_SD_PATH = getRemovableStorage().getAbsolutePath();
        }

        return settingPrefs.getString("scanPaths", SDCARD + "," + EXT_SD_PATH + "," + SHUFFLE_PATH).split(",");
    }
}
