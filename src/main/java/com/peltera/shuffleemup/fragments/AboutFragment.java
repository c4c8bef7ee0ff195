/*
 * Builds the about screen, with clickable website and email labels, the app's version, and a
 * changelog downloaded from the web. onCreateView wires the labels to intents, reads the version
 * name from the package manager and starts downloadChangeLogTask. That task reads the changelog on
 * a worker thread and passes each line to the UI thread, where the lines gather in
 * changeLogString. The text appears only once the download has ended, and onResume/onPause mark
 * the fragment as active in MediaPlayerService while it is visible.
 */
package com.peltera.shuffleemup.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.activities.MainActivity;
import com.peltera.shuffleemup.services.MediaPlayerService;
import com.peltera.shuffleemup.utilities.Log4jExceptionHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;

public class AboutFragment extends Fragment {

    private static final Logger log = Logger.getLogger(AboutFragment.class.getSimpleName());

    private View rootview;
    private TextView websiteTextView;
    private TextView emailTextView;
    private TextView about_version_textView;
    private TextView changelogTextView;
    private String website = "http://music-player.example";
    private String changlogPath = "http://music-player.example/change_log.txt";
    private StringBuilder changeLogString = new StringBuilder();


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the default handler for uncaught exceptions on every thread of the process, not
        // only this screen's, and does so again each time the view is created.
        Thread.setDefaultUncaughtExceptionHandler(new Log4jExceptionHandler(MainActivity.getContext()));
        super.onActivityCreated(savedInstanceState);
        // Keeps this fragment instance, and so its fields such as changeLogString, when the
        // activity is recreated.
        setRetainInstance(true);
        rootview = inflater.inflate(R.layout.fragment_about, container, false);

        websiteTextView = (TextView)rootview.findViewById(R.id.about_website_textView);
        websiteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with an http URI lets the system pick an app that opens web links.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(website));
                startActivity(i);
            }
        });
        emailTextView = (TextView)rootview.findViewById(R.id.about_email_textView);
        emailTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SENDTO with a mailto: URI limits the handlers to email apps, and the address
                // comes from a string resource.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", getString(R.string.email), null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                // The chooser shows the list of email apps each time, rather than using a saved
                // default.
                startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
            }
        });
        about_version_textView = (TextView)rootview.findViewById(R.id.about_version_textView);
        changelogTextView = (TextView)rootview.findViewById(R.id.about_changelog_info_textView);
        // Lets the TextView scroll its own text when the changelog is taller than the view.
        changelogTextView.setMovementMethod(new ScrollingMovementMethod());
        // THREAD_POOL_EXECUTOR runs the download in parallel instead of queueing it behind other
        // AsyncTasks on the default serial executor.
        new downloadChangeLogTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, changlogPath);

        try{
            // Looks up this app's own package; flag 0 asks for no extra package details, only the
            // basic info that holds versionName.
            about_version_textView.setText(getString(R.string.version) + " " + MainActivity.getContext().getPackageManager().
                getPackageInfo(MainActivity.getContext().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version label keeps whatever text the layout gives
            // it.
            e.printStackTrace();
            log.error("Error", e);
        }

        return rootview;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        // The flag stays true only between onResume and onPause.
        MediaPlayerService.setAboutFragmentActive(true);
        super.onResume();
    }
    @Override
    public void onPause() {
        MediaPlayerService.setAboutFragmentActive(false);
        super.onPause();
    }
    /**
     * Takes the URL as a String, reports each downloaded line as String progress, and returns no
     * result.
     */
    private class downloadChangeLogTask extends AsyncTask<String, String, Void> {

        @Override
        protected Void doInBackground(String... params) {
            URL url;
            try {
                // Only the first parameter is used; any further URLs are ignored.
                url = new URL(params[0]);
                // Closed also when a read fails partway.
                try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()))) {
                    String line;
                    // readLine strips line terminators, which is why onProgressUpdate adds "\n"
                    // back.
                    while ((line = in.readLine()) != null) {
                        log.info("Line: " +line);
                        // Sends the line to onProgressUpdate on the UI thread, so changeLogString
                        // is only ever touched there.
                        publishProgress(line);
                    }
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
                log.error("Error: ", e);
            } catch (IOException e) {
                e.printStackTrace();
                log.error("Error: ", e);
            }
            // Errors are only logged, so onPostExecute still runs and shows whatever lines
            // arrived, possibly none.
            return null;
        }
        @Override
        protected void onProgressUpdate(String... values) {

            // Rebuilds the text line by line; the lines "a" and "b" give "a\nb\n".
            changeLogString.append(values[0] + "\n");

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The text is set once, after the whole download; nothing shows while lines are still
            // arriving.
            changelogTextView.setText(changeLogString);
        }
    }
}
