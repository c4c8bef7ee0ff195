/*
 * Hosts the app's settings screen, wiring each preference to an action: opening the folder picker,
 * starting scan or cleanup work in a service, editing the previously-played limits through
 * number-picker dialogs, and running backup and restore. Backups are always written to local files
 * first and, when the Drive option is on, also uploaded. Restores come either from the local files
 * or, with the option on, from Drive. Every Drive request records the wanted step in
 * googleDriveAction before connecting, and onConnected runs that step once the client is up, so
 * that field must be set before googleDriveConnect is called.
 */
package com.peltera.shuffleemup.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.activities.MainActivity;
import com.peltera.shuffleemup.services.MediaPlayerService;
import com.peltera.shuffleemup.services.ScanFilesOnPhoneService;
import com.peltera.shuffleemup.utilities.CloudBackedSharedPreferences;
import com.peltera.shuffleemup.utilities.ExportImport;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Acts as its own Google API connection listener, so every connect, suspend and failure event for
 * the Drive client lands in this class. The host activity must implement SettingsListener.
 */
public class SettingsFragment extends PreferenceFragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Logger named after the simple class name; each preference click logs its key here.
     */
    private static final Logger log = Logger.getLogger(SettingsFragment.class.getSimpleName());
    // Request code used to invoke sign in user interactions.
    private static final int REQUEST_CODE_RESOLUTION = 3;
    /**
     * Holds whichever number picker was opened most recently. The OK handler of each dialog reads
     * the value from this field, not from a local variable.
     */
    private NumberPicker numberPicker;
    /**
     * These constants are preference keys, and each must match a key in the preferences XML, or
     * findPreference returns null during onCreate.
     */
    private static final String scanPaths = "scanPaths";
    private static final String scanNow = "scanNow";
    private static final String cleanDatabase = "removeOld";
    private static final String previousPlaylistTracks = "previousPlaylistTracks";
    private static final String howManyPreviousTracks = "howManyPreviousTracks";
    private static final String previousTracksRepeat = "previousTracksRepeat";
    private static final String previousArtistRepeat = "previousArtistRepeat";
    private static final String backupToGoogleDriveId = "backupToGoogleDrive";
    private static final String selectGoogleAccount = "selectGoogleAccount";
    private static final String backupSettings = "backupSettings";
    private static final String backupDatabase = "backupDatabase";
    private static final String restoreSettings = "restoreSettings";
    private static final String restoreDatabase = "restoreDatabase";
    /**
     * Built lazily on the first Drive request and then reused for every later connect, reconnect
     * and disconnect.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Comes from the cloud-backed wrapper, so writes made through it go through that wrapper
     * rather than straight to the default preferences.
     */
    private SharedPreferences.Editor settingPrefsEditor;
    private SharedPreferences settingPrefs;
    /**
     * Copy of the Drive-backup switch, read in onCreate and re-read whenever that preference is
     * clicked. It chooses between the Drive path and the local-only path for backup and restore.
     */
    private boolean backupToGoogleDrive;
    /**
     * Pending Drive step that onConnected carries out, holding one of the five constants below.
     */
    private int googleDriveAction;
    /**
     * Action codes compared against googleDriveAction in onConnected. Only their being distinct
     * matters.
     */
    private final int BACKUP_DATABASE_DRIVE = 0;
    private final int BACKUP_SETTINGS_DRIVE = 1;
    private final int RESTORE_DATABASE_DRIVE = 2;
    private final int RESTORE_SETTINGS_DRIVE = 3;
    private final int RESET_ACCOUNT = 4;
    /**
     * Shared by every query callback of a restore. Each callback overwrites it with the first
     * match for its own file name before opening that file.
     */
    private DriveId driveId;
    private DriveFile mfile;
    /**
     * Counts the file names whose handling has finished, whether by a saved download, a lookup
     * failure or no match. It is reset to 0 at the start of each restore task.
     */
    private int fileCounter;
    /**
     * Set only when fileCounter reaches the number of requested names after a saved download. It
     * stops the "nothing found" toast from showing once a restore has gone through.
     */
    private boolean restoreDownloadComplete;

    /**
     * Callback the host activity provides so this fragment can ask it to open the folder browser
     * for scan paths.
     */
    public interface SettingsListener {
        void onFileBrowserSelected();
    }

    /**
     * Range and default for how many previously played tracks are kept: 1 to 15, default 5.
     */
    private int minPlaylist = 1;
    private int maxPlaylist = 15;
    private int playlist = 5;
    /**
     * Range and default for the track-repeat setting: 1 to 200, default 75.
     */
    private int minTrackRepeat = 1;
    private int maxTrackRepeat = 200;
    private int trackRepeat = 75;
    /**
     * Range and default for the artist-repeat setting: 1 to 50, default 10.
     */
    private int minArtistRepeat = 1;
    private int maxArtistRepeat = 50;
    private int artistRepeat = 10;

    /**
     * Loads the preference hierarchy, sets up the shared preference objects and the backup
     * manager, then attaches one listener per key. The listeners capture the final
     * settingBackupManager, so they can report changes long after onCreate returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // Keeps this instance, along with its Drive client and pending action, across
        // configuration changes instead of recreating it.
        setRetainInstance(true);

        settingPrefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext());
        final BackupManager settingBackupManager = new BackupManager(MainActivity.getContext());
        // Wraps the default preferences together with the backup manager. The editor handed out
        // below is the one that every write in this class goes through.
        final CloudBackedSharedPreferences cloudSettingPreferences =
                new CloudBackedSharedPreferences(settingPrefs, settingBackupManager);
        settingPrefsEditor = cloudSettingPreferences.edit();

        // Defaults to false, so until the user turns the option on, backup and restore use only
        // the local files.
        backupToGoogleDrive = settingPrefs.getBoolean(backupToGoogleDriveId, false);

        getPreferenceManager().findPreference(scanPaths).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                log.info("onPreferenceClick - " + scanPaths);
                Activity parentActivity = getActivity();
                // The cast assumes the host implements SettingsListener and throws
                // ClassCastException if it does not.
                SettingsListener settingsListener = (SettingsListener) parentActivity;
                settingsListener.onFileBrowserSelected();
                // Asks Android's backup service to schedule a backup of the app's data.
                settingBackupManager.dataChanged();
                return true;
            }
        });

        // Starts the scan service with the action string "Scan". The service reads that string to
        // decide what to do, so it must match the service's own check.
        getPreferenceManager().findPreference(scanNow).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                log.info("onPreferenceClick - " + scanNow);
                Intent intent = new Intent(getActivity(), ScanFilesOnPhoneService.class);
                intent.setAction("Scan");
                getActivity().startService(intent);
                settingBackupManager.dataChanged();
                return true;
            }
        });

        // Same service as the scan, started with the action "Clean" under the removeOld key.
        getPreferenceManager().findPreference(cleanDatabase).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                log.info("onPreferenceClick - " + cleanDatabase);
                Intent intent = new Intent(getActivity(), ScanFilesOnPhoneService.class);
                intent.setAction("Clean");
                getActivity().startService(intent);
                settingBackupManager.dataChanged();
                return true;
            }
        });

        // Reacts to the switch that shows or hides previously played tracks. Returning true lets
        // the new value be stored.
        getPreferenceManager().findPreference(previousPlaylistTracks).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new value arrives as an Object and is cast to Boolean, so this key must
                // belong to a two-state preference.
                boolean showPreviousTracks = (Boolean) newValue;
                log.info("onPreferenceClick - " + showPreviousTracks);
                if (!showPreviousTracks) {// remove Previously Played Tracks

                    log.info("onPreferenceClick: " + settingPrefs.getInt(howManyPreviousTracks, playlist));
                    // Hiding the tracks means storing a count of 0 and telling the now-playing
                    // fragment, so both agree before the list is trimmed.
                    MainActivity.getNowPlayingFragment().setHowManyPreviousTracks(0);
                    settingPrefsEditor.putInt(howManyPreviousTracks, 0).commit();
                    // With the stored count now 0, the loop pops the last element until the shared
                    // history list is empty. For example, 7 entries take 7 removals.
                    while (MediaPlayerService.getPreviousPlayed().size() > settingPrefs.getInt(howManyPreviousTracks, playlist)) {
                        MediaPlayerService.getPreviousPlayed().remove(MediaPlayerService.getPreviousPlayed().size() - 1);
                    }
                } else {// Add Previously Played Tracks
                    // Re-enabling passes along the playlist default of 5 and stores it as the
                    // count.
                    MainActivity.getNowPlayingFragment().setHowManyPreviousTracks(playlist);
                    settingPrefsEditor.putInt(howManyPreviousTracks, playlist).commit();
                }
                settingBackupManager.dataChanged();
                return true;
            }
        });

        // Opens a picker bounded to 1–15 that starts at the stored count, or at 5 if none is
        // stored. The value is saved only when OK is pressed.
        getPreferenceManager().findPreference(howManyPreviousTracks).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                log.info("onPreferenceClick - " + howManyPreviousTracks);
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View dialog_layout = inflater.inflate(R.layout.settings_previous_number_picker, null);
                numberPicker = (NumberPicker) dialog_layout.findViewById(R.id.pref_num_picker);
                numberPicker.setMinValue(minPlaylist);
                numberPicker.setMaxValue(maxPlaylist);
                // The stored value is expected to lie inside the picker's range, since
                // NumberPicker bounds the values it shows to that range.
                numberPicker.setValue(settingPrefs.getInt(howManyPreviousTracks, playlist));

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setView(dialog_layout);
                builder.setTitle(getResources().getString(R.string.previously_played_tracks_dialog_title));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores the picked count first, so that the later reads of the count see
                        // the value the list is being trimmed to.
                        settingPrefsEditor.putInt(howManyPreviousTracks, numberPicker.getValue()).commit();
                        // Trims the oldest entries, at the start, down to the new count. For example,
                        // 12 entries with 5 picked removes the first 7.
                        while (MediaPlayerService.getPreviousPlayed().size() > numberPicker.getValue()) {
                            MediaPlayerService.getPreviousPlayed().remove(0);
                        }
                    }
                });
                // show() returns the dialog, which exposes the window needed for resizing. Sizing
                // has to come after show, once the window exists.
                AlertDialog dialog = builder.show();
                //resize dialog
                dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

                settingBackupManager.dataChanged();
                return true;
            }
        });

        // Same picker pattern for the track-repeat value, bounded to 1–200 with 75 as the default.
        // Nothing else is adjusted on OK.
        getPreferenceManager().findPreference(previousTracksRepeat).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                log.info("onPreferenceClick - " + previousTracksRepeat);
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View dialog_layout = inflater.inflate(R.layout.settings_previous_number_picker, null);
                numberPicker = (NumberPicker) dialog_layout.findViewById(R.id.pref_num_picker);
                numberPicker.setMinValue(minTrackRepeat);
                numberPicker.setMaxValue(maxTrackRepeat);
                numberPicker.setValue(settingPrefs.getInt(previousTracksRepeat, trackRepeat));

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setView(dialog_layout);
                builder.setTitle(getResources().getString(R.string.previously_played_tracks_dialog_title));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the shared numberPicker field, which at this point is the picker
                        // created by this click.
                        settingPrefsEditor.putInt(previousTracksRepeat, numberPicker.getValue()).commit();
                    }
                });
                AlertDialog dialog = builder.show();
                //resize dialog
                dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

                settingBackupManager.dataChanged();
                return true;
            }
        });

        // Same picker pattern for the artist-repeat value, bounded to 1–50 with 10 as the default,
        // and with its own dialog title.
        getPreferenceManager().findPreference(previousArtistRepeat).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                log.info("onPreferenceClick - " + previousArtistRepeat);
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View dialog_layout = inflater.inflate(R.layout.settings_previous_number_picker, null);
                numberPicker = (NumberPicker) dialog_layout.findViewById(R.id.pref_num_picker);
                numberPicker.setMinValue(minArtistRepeat);
                numberPicker.setMaxValue(maxArtistRepeat);
                numberPicker.setValue(settingPrefs.getInt(previousArtistRepeat, artistRepeat));

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setView(dialog_layout);
                builder.setTitle(getResources().getString(R.string.previously_played_artists_dialog_title));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        settingPrefsEditor.putInt(previousArtistRepeat, numberPicker.getValue()).commit();
                    }
                });
                AlertDialog dialog = builder.show();
                //resize dialog
                dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

                settingBackupManager.dataChanged();
                return true;
            }
        });

        // The switch's value is stored by the preference itself. This listener only re-reads it so
        // that later backup and restore clicks take the matching path.
        getPreferenceManager().findPreference(backupToGoogleDriveId).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                log.info("onPreferenceClick - " + backupToGoogleDriveId);
                backupToGoogleDrive = settingPrefs.getBoolean(backupToGoogleDriveId, false);
                return true;
            }
        });

        // Sets the pending action to RESET_ACCOUNT and connects. onConnected then clears the
        // default account and reconnects, which brings up account selection again.
        getPreferenceManager().findPreference(selectGoogleAccount).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                log.info("onPreferenceClick - " + selectGoogleAccount);
                resetGoogleDriveAccount();
                return true;
            }
        });

        // The settings are always exported to local files first. The Drive upload then sends those
        // same files once the client connects.
        getPreferenceManager().findPreference(backupSettings).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                log.info("onPreferenceClick - " + backupSettings);
                ExportImport.backupSettings();
                if (backupToGoogleDrive) {
                    googleDriveAction = BACKUP_SETTINGS_DRIVE;
                    googleDriveConnect();
                }
                return true;
            }
        });

        // Exports the database locally, then, if the Drive option is on, uploads the exported file
        // after connecting.
        getPreferenceManager().findPreference(backupDatabase).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                log.info("onPreferenceClick - " + backupDatabase);
                ExportImport.exportDatabase();
                if (backupToGoogleDrive) {
                    googleDriveAction = BACKUP_DATABASE_DRIVE;
                    googleDriveConnect();
                }
                return true;
            }
        });

        // When the Drive option is on, the Drive path replaces the local restore entirely. The
        // local restore runs only when the option is off.
        getPreferenceManager().findPreference(restoreSettings).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                log.info("onPreferenceClick - " + restoreSettings);
                if (backupToGoogleDrive) {
                    googleDriveAction = RESTORE_SETTINGS_DRIVE;
                    googleDriveConnect();

                } else {
                    ExportImport.restoreSettings();
                }
                return true;
            }
        });

        // Local restore reads EXPORTED_DATABASE_FILE, while the Drive path later restores from
        // EXPORTED_DRIVE_DATABASE_FILE, the copy downloaded into the Drive backup directory.
        getPreferenceManager().findPreference(restoreDatabase).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                log.info("onPreferenceClick - " + restoreDatabase);
                if (backupToGoogleDrive) {
                    googleDriveAction = RESTORE_DATABASE_DRIVE;
                    googleDriveConnect();
                } else {
                    ExportImport.restoreDatabase(ExportImport.EXPORTED_DATABASE_FILE);
                }
                return true;
            }
        });

    }

    /**
     * Starts Google Drive Connection
     */
    public void googleDriveConnect() {
        // Callers set googleDriveAction before calling this, because the action runs from
        // onConnected and not here.
        log.info("googleDriveConnect()");
        // The client is built once with the Drive API and the app-folder scope, so backups land in
        // the app's hidden Drive folder.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(MainActivity.getContext())
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        // A client that is already connected is reconnected rather than left alone, so that
        // onConnected fires again and runs the newly set action.
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        } else {
            mGoogleApiClient.reconnect();
        }
    }

    /**
     * Disconnects from Google Drive
     */
    public void googleDriveDisconnect() {
        log.info("googleDriveDisconnect()");
        // Called from onPause. It does nothing if no Drive request has been made yet.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Remove current google drive account
     */
    private void resetGoogleDriveAccount() {
        // Shares the connect path with backup and restore, and differs from them only in the
        // action code it sets.
        log.info("resetGoogleDriveAccount");
        googleDriveAction = RESET_ACCOUNT;
        googleDriveConnect();
    }

    /**
     * Receives the result of the resolution screen started in onConnectionFailed. Only request
     * code 3 is handled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        log.info("onActivityResult - requestCode: " + requestCode);
        switch (requestCode) {
            case REQUEST_CODE_RESOLUTION:
                if (resultCode == Activity.RESULT_OK) {
                    // After the user resolves the problem, connecting again lets onConnected run
                    // the action that was still pending.
                    mGoogleApiClient.connect();
                }
                break;
        }
    }

    /**
     * Dispatches on the pending action. The database-backup test stands apart from the else-if
     * chain that follows, but googleDriveAction holds one value, so one branch at most runs per
     * connection.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        log.info("GoogleApiClient connected");
        if (googleDriveAction == BACKUP_DATABASE_DRIVE) {
            backupDatabaseToGoogleDrive();
        }
        if (googleDriveAction == BACKUP_SETTINGS_DRIVE) {
            backupSettingsToGoogleDrive();
        } else if (googleDriveAction == RESTORE_DATABASE_DRIVE) {
            restoreDatabaseFromGoogleDrive();
        } else if (googleDriveAction == RESTORE_SETTINGS_DRIVE) {
            restoreSettingsFromGoogleDrive();
        } else if (googleDriveAction == RESET_ACCOUNT) {

            // Drops the signed-in account and reconnects, so the next connection asks which
            // account to use.
            mGoogleApiClient.clearDefaultAccountAndReconnect();
        }
    }

    /**
     * Only logs. A pending action is not retried here.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        // The connection has been interrupted.
        log.info("GoogleApiClient connection suspended");
    }

    /**
     * When Play services offer a fix, such as signing in, it launches that fix. Otherwise it shows
     * the platform error dialog for the error code.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Called whenever the API client fails to connect.
        log.info("onConnectionFailed(): " + connectionResult.getErrorMessage());
        // A resolution starts an activity whose result comes back to onActivityResult under
        // REQUEST_CODE_RESOLUTION.
        if (connectionResult.hasResolution()) {
            try {
                // Let the user resolve the problem, the result arrives in onActivityResult
                connectionResult.startResolutionForResult(getActivity(), REQUEST_CODE_RESOLUTION);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent.
                log.info("Unable to resolve");
                Toast.makeText(getActivity(), R.string.unable_connect_drive, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Show a localized error dialog for errors without a resolution

            GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), getActivity(), 0).show();
        }
    }

    /**
     * Save file to google drive
     *
     * @param fileName     - file name
     * @param mime         - mime type
     * @param fileToUpload - the file saved on phone
     */
    private void saveToDrive(final String fileName, final String mime, final File fileToUpload) {
        // Each upload runs on its own new thread, so two calls in a row, as in the settings
        // backup, upload at the same time and finish in either order.
        Thread thread = new Thread() {
            @Override
            public void run() {
                log.info("saveToDrive(...)");
                // New files are created in the app folder of the connected account.
                final DriveFolder driveFolder = Drive.DriveApi.getAppFolder(mGoogleApiClient);
                if (mGoogleApiClient != null && driveFolder != null &&
                        fileName != null && mime != null && fileToUpload != null) {
                    try {
                        // Contents are requested asynchronously. The copy and the file creation
                        // happen in the callback, and the thread's own run has ended by then.
                        Drive.DriveApi.newDriveContents(mGoogleApiClient).setResultCallback(
                                new ResultCallback<DriveApi.DriveContentsResult>() {
                                    public void onResult(DriveApi.DriveContentsResult result) {
                                        DriveContents contents = null;
                                        // Without successful contents the callback does nothing,
                                        // so a failed request ends the upload with no message to
                                        // the user.
                                        if (result != null && result.getStatus().isSuccess()
                                                ) {
                                            contents = result.getDriveContents();
                                        }
                                        if (contents != null) {

                                            try {
                                                // Copies the local file into the Drive contents in
                                                // 4096-byte chunks. For example, a 10000-byte file
                                                // is read as 4096, 4096 and 1808 bytes, and the loop
                                                // stops when read returns -1.
                                                OutputStream os = contents.getOutputStream();
                                                if (os != null) {
                                                    try {
                                                        InputStream is = new FileInputStream(fileToUpload);
                                                        byte[] buf = new byte[4096];
                                                        int bytesRead;
                                                        while ((bytesRead = is.read(buf, 0, buf.length)) > 0) {
                                                            os.write(buf, 0, bytesRead);
                                                            os.flush();
                                                        }
                                                    } finally {
                                                        os.close();
                                                    }
                                                }

                                                // The remote file takes the local file's name as its
                                                // title. Restores later find backups by that title.
                                                MetadataChangeSet meta = new MetadataChangeSet.Builder()
                                                        .setTitle(fileName)
                                                        .setMimeType(mime)
                                                        .build();

                                                // Creates the file from the filled contents. Success
                                                // or failure is only logged, with no toast either
                                                // way.
                                                driveFolder.createFile(mGoogleApiClient, meta, contents).setResultCallback(
                                                        new ResultCallback<DriveFolder.DriveFileResult>() {
                                                            @Override
                                                            public void onResult(DriveFolder.DriveFileResult driveFileResult) {
                                                                log.info("onResult: " + driveFileResult.toString());
                                                                if (driveFileResult != null && driveFileResult.getStatus().isSuccess()) {
                                                                    log.info("Saved to Google Drive: " + fileName);
                                                                } else {
                                                                    log.info("Error uploading to Google Drive: " + fileName);
                                                                }

                                                            }
                                                        });
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                log.error("Error", e);
                                            }
                                        }
                                    }
                                }
                        );
                    } catch (Exception e) {
                        e.printStackTrace();
                        log.error("Error", e);
                    }
                }
                log.info("Finished saveToDrive");
            }
        };
        thread.start();
    }

    /**
     * Increases the counter to monitor how many files are downloaded
     */
    private synchronized void increaseFileCounter() {
        // Synchronized on the fragment, since each finished file in a restore reports through this
        // method.
        fileCounter++;
        log.info("fileCounter: " + fileCounter);
    }

    /**
     * Saves database to google drive
     */
    private void backupDatabaseToGoogleDrive() {
        log.info("backupDatabaseToGoogleDrive()");
        // Uploads the exported database file under its own name with the SQLite MIME type.
        saveToDrive(ExportImport.EXPORTED_DATABASE_FILE.getName()
                , "application/x-sqlite3", ExportImport.EXPORTED_DATABASE_FILE);
    }

    /**
     * Saves settings to google drive
     */
    private void backupSettingsToGoogleDrive() {
        log.info("backupSettingsToGoogleDrive()");
        // The settings backup consists of two files, and each is uploaded by a separate
        // saveToDrive call and thread.
        saveToDrive(ExportImport.SETTINGS_BACKUP_FILE.getName()
                , "text/xml", ExportImport.SETTINGS_BACKUP_FILE);

        // The second settings file. The restore also asks for both names, so the two lists must
        // stay in step.
        saveToDrive(ExportImport.PREF_BACKUP_FILE.getName()
                , "text/xml", ExportImport.PREF_BACKUP_FILE);
    }

    /**
     * Attempts to get database backup from google drive
     */
    private void restoreDatabaseFromGoogleDrive() {
        log.info("restoreDatabaseFromGoogleDrive()");
        // A single name marks a database restore. The completion code tells the two restore kinds
        // apart by array length.
        new RestoreDriveBackupTask().execute(new String[]{ExportImport.EXPORTED_DATABASE_FILE.getName()});
    }

    /**
     * Attempts to get settings/preferences backup from google drive
     */
    private void restoreSettingsFromGoogleDrive() {
        log.info("restoreSettingsFromGoogleDrive()");
        // Two names mark a settings restore. When the download count reaches 2, the settings
        // restore runs rather than the database one.
        new RestoreDriveBackupTask().execute(new String[]{ExportImport.PREF_BACKUP_FILE.getName(), ExportImport.SETTINGS_BACKUP_FILE.getName()});
    }

    /**
     * AsyncTask used to get files from Google Drive
     */
    private class RestoreDriveBackupTask extends AsyncTask<String, Void, Void> {
        /**
         * Issues one title query per requested name and returns straight away. All downloading and
         * counting happen later in the query callbacks.
         */
        @Override
        protected Void doInBackground(final String... fileName) {
            // Resets the shared progress state, so each run counts its own files from zero.
            restoreDownloadComplete = false;
            fileCounter = 0;
            for (int i = 0; i < fileName.length; i++) {
                // Matches files whose title equals the name exactly. If several match, the first
                // result is used.
                Query query = new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, fileName[i])).build();
                Drive.DriveApi.query(mGoogleApiClient, query)
                        .setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
                            @Override
                            public void onResult(final DriveApi.MetadataBufferResult metadataBufferResult) {

                                // A count of zero means no backup with that title exists. That
                                // case goes to the else branch, which counts the name as handled.
                                final int count = metadataBufferResult.getMetadataBuffer().getCount();
                                if (count > 0) {
                                    try {
                                        // Any error while reading the first match still counts the
                                        // name, so the progress count keeps moving even when one
                                        // lookup fails.
                                        driveId = metadataBufferResult.getMetadataBuffer().get(0).getDriveId();
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                        log.error("Error", e);
                                        increaseFileCounter();
                                        return;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        log.error("Error", e);
                                        increaseFileCounter();
                                        return;
                                    }

                                    mfile = Drive.DriveApi.getFile(mGoogleApiClient, driveId);

                                    // Opens the file read-only. Progress is only logged, and the
                                    // contents arrive in the result callback.
                                    mfile.open(mGoogleApiClient, DriveFile.MODE_READ_ONLY, new DriveFile.DownloadProgressListener() {

                                        @Override
                                        public void onProgress(long bytesDown, long bytesExpected) {
                                            log.info("Downloading... (" + bytesDown + "/" + bytesExpected + ")");
                                        }
                                    }).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
                                        @Override
                                        public void onResult(DriveApi.DriveContentsResult result) {

                                            if (!result.getStatus().isSuccess()) {
                                                log.info("Unable to open file, try again.");
                                            } else {
                                                // Reuses the query's buffer to get the title, so the
                                                // saved local file keeps the same name as the Drive
                                                // file.
                                                MetadataBuffer metadataBuffer = metadataBufferResult.getMetadataBuffer();

                                                // Creates the Drive backup directory on first use,
                                                // so that the FileOutputStream below has a parent
                                                // folder to write into.
                                                if (!ExportImport.BACKUP_DIRECTORY_DRIVE.exists()) {
                                                    ExportImport.BACKUP_DIRECTORY_DRIVE.mkdirs();
                                                }
                                                DriveContents contents = result.getDriveContents();
                                                File fileFromDrive = new File(ExportImport.BACKUP_DIRECTORY_DRIVE, metadataBuffer.get(0).getTitle());
                                                FileOutputStream fos = null;
                                                try {
                                                    fos = new FileOutputStream(fileFromDrive);
                                                    BufferedOutputStream bos = new BufferedOutputStream(fos);
                                                    // Streams the downloaded contents to disk through
                                                    // buffered streams, 1024 bytes per read, until read
                                                    // returns -1.
                                                    BufferedInputStream in = new BufferedInputStream(contents.getInputStream());
                                                    byte[] buffer = new byte[1024];
                                                    int bytesRead;
                                                    while ((bytesRead = in.read(buffer)) > 0) {
                                                        bos.write(buffer, 0, bytesRead);
                                                        bos.flush();
                                                    }
                                                    // Closing the buffered stream flushes it and closes
                                                    // the underlying file stream.
                                                    bos.close();
                                                    log.info("fileFromDrive Created: " + fileFromDrive.getName());
                                                } catch (FileNotFoundException e) {
                                                    e.printStackTrace();
                                                    log.error("Error", e);
                                                    Toast.makeText(getActivity(), R.string.problem_restoring_drive, Toast.LENGTH_SHORT).show();
                                                    return;
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                    log.error("Error", e);
                                                    Toast.makeText(getActivity(), R.string.problem_restoring_drive, Toast.LENGTH_SHORT).show();
                                                    return;
                                                }

                                                // The counter advances only when the write above
                                                // succeeded, so a failed file stops the restore.
                                                increaseFileCounter();
                                                // Completion means that the number of handled names
                                                // equals the number requested. With two settings
                                                // files, the second saved download brings the count
                                                // to 2 and triggers the restore.
                                                if (fileCounter == fileName.length) {
                                                    restoreDownloadComplete = true;
                                                }
                                                if (restoreDownloadComplete) {
                                                    // Array length picks the restore kind: 1 restores
                                                    // the downloaded database copy, and anything else
                                                    // restores the downloaded settings.
                                                    if (fileName.length == 1) {//use database
                                                        log.info("restoreDownloadComplete: Database");
                                                        ExportImport.restoreDatabase(ExportImport.EXPORTED_DRIVE_DATABASE_FILE);
                                                    } else {//use settings
                                                        log.info("restoreDownloadComplete: Settings");
                                                        ExportImport.restoreDriveSettings();
                                                    }
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    // A name with no match still counts toward the total, so the
                                    // check below can tell that every name is handled without a
                                    // successful restore.
                                    increaseFileCounter();
                                    // Shows the failure toast only if every name has been handled
                                    // and no restore was triggered, so it appears once, on the
                                    // last callback.
                                    if (fileCounter == fileName.length && !restoreDownloadComplete) {
                                        log.info("Problem Restoring from Google Drive");
                                        Toast.makeText(getActivity(), R.string.problem_restoring_drive, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
            }
            // The task has no result to deliver, since everything happens inside the callbacks.
            return null;
        }
    }

    /**
     * Only calls the superclass. Nothing extra is saved, because the retained instance keeps its
     * fields.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        // Tells the media service that settings are showing and updates the navigation, then
        // completes the normal resume.
        MediaPlayerService.setSettingsFragmentActive(true);
        MainActivity.setNav();
        super.onResume();
    }

    @Override
    public void onPause() {
        MediaPlayerService.setSettingsFragmentActive(false);
        // Leaving the screen drops any Drive connection. A Drive action still pending at that
        // moment does not run until a later connect.
        googleDriveDisconnect();
        super.onPause();
    }
}
