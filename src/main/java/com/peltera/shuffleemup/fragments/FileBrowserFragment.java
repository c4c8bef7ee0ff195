/*
 * Lets the user walk the device's directory tree from the filesystem root, listing subdirectories
 * only, sorted with Sorter.SortByDirectory, and saves the paths the adapter has collected under
 * the "scanPaths" preference. previousDirList works as a navigation stack: tapping a row pushes
 * its path and repaints the list with that directory's subdirectories, and back() pops the top
 * entry and shows the one below it. The save button writes through a CloudBackedSharedPreferences
 * editor and then casts the host activity to FileManagerListener to call onSaveSelected. onResume
 * and onPause report the fragment's visibility to MediaPlayerService.
 */
package com.peltera.shuffleemup.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.backup.BackupManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.activities.MainActivity;
import com.peltera.shuffleemup.adapters.FilebrowserAdapter;
import com.peltera.shuffleemup.services.MediaPlayerService;
import com.peltera.shuffleemup.utilities.CloudBackedSharedPreferences;
import com.peltera.shuffleemup.utilities.Sorter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

public class FileBrowserFragment extends Fragment implements Comparator {

    private static final Logger log = Logger.getLogger(FileBrowserFragment.class.getSimpleName());

    /**
     * The host activity must implement this, because the save handler casts getActivity() to it
     * and a host without it throws ClassCastException there.
     */
    public interface FileManagerListener {

        public void onSaveSelected();
    }

    /**
     * Stack of visited directories whose bottom entry is always originalFile; a size of 1 means
     * the list shows the root, and back() then does nothing.
     */
    private ArrayList<File> previousDirList;
    private ListView filebrowserListview;
    private FilebrowserAdapter filebrowserAdapter;

    private ArrayList<File> directoryList;

    private SharedPreferences settingPrefs;
    /**
     * Taken from the CloudBackedSharedPreferences wrapper built with a BackupManager, so the saved
     * scan paths go through that wrapper rather than straight to the default preferences.
     */
    private SharedPreferences.Editor settingPrefsEditor;

    private Button saveButton;
    private View rootview;

    private TextView filebrowser_back_textView;
    private ImageButton filebrowser_back_imageButton;

    private File previousFile;

    /**
     * Starting directory and permanent bottom of the navigation stack.
     */
    private File originalFile = new File("/");

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        rootview = inflater.inflate(R.layout.filebrowser_layout,
                container, false);

        settingPrefs = PreferenceManager
                .getDefaultSharedPreferences(MainActivity.getContext());
        BackupManager settingBackupManager = new BackupManager(
                MainActivity.getContext());
        CloudBackedSharedPreferences cloudSettingPreferences = new CloudBackedSharedPreferences(
                settingPrefs, settingBackupManager);
        settingPrefsEditor = cloudSettingPreferences.edit();

        previousDirList = new ArrayList<>();
        // Seeding the stack with the root means back() never pops below it.
        previousDirList.add(originalFile);
        File[] files = originalFile.listFiles();

        directoryList = new ArrayList<>();
        // Only directories are kept, so plain files never appear and every row can be opened.
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                directoryList.add(files[i]);
            }
        }

        Collections.sort(directoryList, new Sorter.SortByDirectory());
        filebrowserAdapter = new FilebrowserAdapter(getActivity(),
                directoryList);

        filebrowserListview = (ListView) rootview
                .findViewById(R.id.filebrowser_listView);
        filebrowserListview.setAdapter(filebrowserAdapter);
        filebrowserListview
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        // The path is pushed before listing, so even an unreadable directory can
                        // be left again with back().
                        previousDirList.add(new File(filebrowserAdapter
                                .getItem(position).getAbsolutePath()));
                        // This header field is assigned further down, but clicks can only happen
                        // after onCreateView returns, so it is set by then.
                        filebrowser_back_textView
                                .setText(filebrowserAdapter.getItem(position)
                                        .getAbsolutePath());

                        File file = new File(filebrowserAdapter.getItem(
                                position).getAbsolutePath());
                        File[] files = file.listFiles();

                        ArrayList<File> directoryList = new ArrayList<>();
                        // listFiles() returns null for an unreadable directory, which then shows
                        // as an empty list.
                        if (files != null) {
                            for (int i = 0; i < files.length; i++) {
                                if (files[i].isDirectory()) {
                                    directoryList.add(files[i]);
                                }
                            }
                        }

                        Collections.sort(directoryList,
                                new Sorter.SortByDirectory());
                        // Clearing and refilling the existing adapter keeps the same adapter
                        // attached to the ListView instead of building a new one per directory.
                        filebrowserAdapter.clear();
                        filebrowserAdapter.addAll(directoryList);
                        filebrowserAdapter.notifyDataSetChanged();

                    }
                });

        filebrowser_back_textView = (TextView) rootview
                .findViewById(R.id.filebrowser_back_textView);
        filebrowser_back_textView.setText(originalFile.getAbsolutePath());

        filebrowser_back_imageButton = (ImageButton) rootview
                .findViewById(R.id.filebrowser_back_imageButton);
        filebrowser_back_imageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                back();
            }
        });

        saveButton = (Button) rootview.findViewById(R.id.filebrower_save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> tempScanPaths = filebrowserAdapter.getTempScanPaths();

                StringBuilder scanPathString = new StringBuilder();
                // Every path gets a trailing comma, e.g. ["/sdcard/Music", "/storage/Songs"]
                // becomes "/sdcard/Music,/storage/Songs,"; with no paths the stored value is
                // empty.
                for (int i = 0; i < tempScanPaths.size(); i++) {
                    scanPathString.append(tempScanPaths.get(i) + ",");
                }
                // commit() writes synchronously, so the preference is stored before the host is
                // told the save happened.
                settingPrefsEditor.putString("scanPaths",
                        scanPathString.toString()).commit();

                Activity parentActivity = getActivity();
                FileManagerListener listener = (FileManagerListener) parentActivity;
                listener.onSaveSelected();

                onDestroy();
            }
        });

        return rootview;
    }

    /**
     * Returns true when it moved up a level and false when already at the root, leaving the list
     * untouched. Example: stack [/, /sdcard, /sdcard/Music] gives previous = 1, removes index 2,
     * shows /sdcard and returns true; stack [/] returns false.
     */
    public boolean back() {
        boolean moved = true;

        if (previousDirList.size() > 1) {

            int previous = previousDirList.size() - 2;
            File file = previousDirList.get(previous);
            // The int argument picks the index overload of remove, dropping the top entry rather
            // than searching for a matching File.
            previousDirList.remove(previous + 1);
            filebrowser_back_textView.setText(file.getAbsolutePath());
            File[] files = file.listFiles();

            ArrayList<File> directoryList = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    directoryList.add(files[i]);
                }
            }

            Collections.sort(directoryList, new Sorter.SortByDirectory());
            filebrowserAdapter.clear();
            filebrowserAdapter.addAll(directoryList);
            filebrowserAdapter.notifyDataSetChanged();

        } else {
            moved = false;
        }

        return moved;

    }

    /**
     * Orders any two objects by their lowercased toString(), so "/Music" and "/alarms" compare as
     * "/music" against "/alarms" and give a positive result.
     */
    @Override
    public final int compare(final Object firstObject,
            final Object secondObject) {
        String first = firstObject.toString().toLowerCase();
        String second = secondObject.toString().toLowerCase();
        return first.compareTo(second);
    }

    @Override
    public void onResume() {
        // The active flag is set before super.onResume(), so it is already true while the rest of
        // resume runs.
        MediaPlayerService.setFileBrowserFragmentActive(true);
        MainActivity.setNav();
        super.onResume();
    }

    @Override
    public void onPause() {
        MediaPlayerService.setFileBrowserFragmentActive(false);
        super.onPause();
    }

}
