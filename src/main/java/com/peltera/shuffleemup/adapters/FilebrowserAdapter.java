/*
 * Shows a list of folders, each with a checkbox, so the user can choose which folders to scan. The
 * scan path list starts from the paths ScanFilesOnPhoneService parses out of the settings
 * preferences. The checkboxes change that list in place, and getTempScanPaths returns it to the
 * caller. A row is shown as checked when its absolute path exactly equals a listed path.
 * Unchecking removes the first listed path that matches without regard to case.
 */
package com.peltera.shuffleemup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.listeners.HapticListner;
import com.peltera.shuffleemup.services.MediaPlayerService;
import com.peltera.shuffleemup.services.ScanFilesOnPhoneService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.comparator.PathFileComparator;
import org.apache.log4j.Logger;

public class FilebrowserAdapter extends ArrayAdapter<File> {
    private final Logger log = Logger.getLogger(FilebrowserAdapter.class.getSimpleName());

    private Context context;
    private ArrayList<File> directoryArray;
    /**
     * Holds the working scan path list. It is built once in the constructor, and later preference
     * changes do not reach it.
     */
    private ArrayList<String> tempScanPaths;

    private static final String LOGTAG = "FilebrowserAdapter";


    public FilebrowserAdapter(Context context, ArrayList<File> directoryArray) {

        super(context, R.layout.filebrowser_listview_layout, directoryArray);

        this.context = context;
        this.directoryArray = directoryArray;
        tempScanPaths = new ArrayList<String>(Arrays.asList(ScanFilesOnPhoneService.parseScanPaths(MediaPlayerService.getSettingPrefs())));
        log.info("tempScanPaths: " + Arrays.deepToString(tempScanPaths.toArray()));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater theInflater = LayoutInflater.from(context);
        View row;
        if (convertView != null) {
            row = convertView;
        } else {

            row = theInflater.inflate(R.layout.filebrowser_listview_layout, parent, false);
        }
        final ViewHolder viewHolder = new ViewHolder();

        viewHolder.filebrowser_folder_imageView = (ImageView) row.findViewById(R.id.filebrowser_folder_imageView);
        viewHolder.filebrowser_textView = (TextView) row.findViewById(R.id.filebrowser_textView);
        viewHolder.filebrowser_checkBox = (CheckBox) row.findViewById(R.id.filebrowser_checkBox);

        final File file = directoryArray.get(position);

        // Each bind first resets the icon, colour and checkbox to the unselected state so that a
        // recycled row does not keep a previous folder's selection.
        viewHolder.filebrowser_folder_imageView.setImageResource(R.drawable.folder);
        viewHolder.filebrowser_textView.setTextColor(this.context.getResources().getColor(R.color.white));
        viewHolder.filebrowser_textView.setText(file.getName());
        viewHolder.filebrowser_checkBox.setChecked(false);
        viewHolder.filebrowser_checkBox.setHapticFeedbackEnabled(true);
        viewHolder.filebrowser_checkBox.setOnTouchListener(new HapticListner());

        // The match is exact and case-sensitive on the absolute path. The loop does not stop at
        // the first match, but a match only sets the selected state again.
        for (int i = 0; i < tempScanPaths.size(); i++) {
            if (tempScanPaths.get(i).equals(file.getAbsolutePath())) {
                viewHolder.filebrowser_folder_imageView.setImageResource(R.drawable.folder_selected);
                viewHolder.filebrowser_textView.setTextColor(context.getResources().getColor(R.color.holo_blue_dark));
                viewHolder.filebrowser_checkBox.setChecked(true);
            }
        }

        viewHolder.filebrowser_checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewHolder.filebrowser_checkBox.isChecked()) {
                    viewHolder.filebrowser_folder_imageView.setImageResource(R.drawable.folder_selected);
                    viewHolder.filebrowser_textView.setTextColor(context.getResources().getColor(R.color.holo_blue_dark));
                    // The path is added on every check, even if an equal path is already in the
                    // list.
                    tempScanPaths.add(file.getAbsolutePath());
                    log.info("Checked - File Path Added: " + file.getAbsolutePath());
                } else {
                    viewHolder.filebrowser_folder_imageView.setImageResource(R.drawable.folder);
                    viewHolder.filebrowser_textView.setTextColor(context.getResources().getColor(R.color.white));
                    // findMatch returns -1 when nothing matches, and then nothing is removed.
                    int match = findMatch(file);
                    if (match >= 0) {
                        log.info("Path Deleted: " + tempScanPaths.get(match));
                        tempScanPaths.remove(match);
                    }
                }
            }
        });

        return row;

    }

    /**
     * Returns the index of the first listed path that PATH_INSENSITIVE_COMPARATOR treats as equal
     * to the file's path, or -1. For example, "/storage/Music" matches a listed "/STORAGE/music".
     */
    private int findMatch(File file) {
        int match = -1;
        for (int i = 0; i < tempScanPaths.size(); i++) {
            log.info("Unchecked: " + file.getAbsolutePath());
            File tempFile = new File(tempScanPaths.get(i));
            log.info("Compare To: " + tempFile.getAbsolutePath());
            if (PathFileComparator.PATH_INSENSITIVE_COMPARATOR.compare(file, tempFile) == 0) {
                match = i;
                log.info("Match: " + tempFile.getAbsolutePath());
                break;
            }
        }
        return match;
    }

    /**
     * Returns the same list the checkboxes change, not a copy, so it reflects every check and
     * uncheck made so far.
     */
    public List<String> getTempScanPaths() {
        log.info("getTempScanPaths()");
        return tempScanPaths;
    }

    static class ViewHolder {

        private ImageView filebrowser_folder_imageView;
        private TextView filebrowser_textView;
        private CheckBox filebrowser_checkBox;

    }
}
