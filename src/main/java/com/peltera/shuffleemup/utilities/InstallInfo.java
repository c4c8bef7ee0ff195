/*
 * Decides whether the app is still in its trial period by keeping the first-run time in shared
 * preferences. The first call stores the current time in seconds under the key "skippedSong" and
 * reports a trial. Later calls read it back, count whole days since then, and end the trial after
 * more than 15 days.
 */
package com.peltera.shuffleemup.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class InstallInfo
{
    private ConfigureLog4J configureLog4J = new ConfigureLog4J(); // initialize log4j
    private static final Logger log = Logger.getLogger(InstallInfo.class.getSimpleName());

    private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");

    private SharedPreferences sharedPrefs;
    private SharedPreferences.Editor prefEditor;
    private Context context;

    /**
     * Milliseconds in a day (24 × 60 × 60 × 1000), used to turn an elapsed time into whole days.
     */
    private static final long ONE_DAY = 86400000;    // 86400000 1 day

    // constructor
    public InstallInfo(SharedPreferences sharedPrefs, SharedPreferences.Editor prefEditor, Context context)
    {
        this.sharedPrefs = sharedPrefs;
        this.prefEditor = prefEditor;
        this.context = context;
    }

    /**
     * Check install date so we can display trial
     *
     * @return
     */
    public boolean CheckInstallDate()
    {
        boolean trial = true;
        String installDate = sharedPrefs.getString("skippedSong", null);

        log.info("CheckInstallDate() " + installDate);

        // Doesn't exist so first time running app
        if (installDate == null)
        {
            long unixTime = (System.currentTimeMillis() / 1000);
            prefEditor.putString("skippedSong", String.valueOf(unixTime)).commit();
        }
        else
        {
            Date actualInstallDate = new Date(Long.parseLong(installDate) * 1000);
            log.info ("Install Date: " + actualInstallDate);

            Date now = new Date();
            // Integer division truncates, so 15 days and 23 hours gives 15 and the trial goes on,
            // while a time saved 16 days ago gives 16 and ends it.
            long days = (now.getTime() - actualInstallDate.getTime())/ONE_DAY;
            log.info ("Days installed: " + days);

            if (days > 15)
            {
                trial=false;
            }
        }

        return trial;
    }
}
