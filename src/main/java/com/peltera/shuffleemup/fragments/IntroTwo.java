/*
 * Shows the fixed intro page from fragment_intro_two; it extends the support-library Fragment, so
 * its host must use the support FragmentManager.
 */
package com.peltera.shuffleemup.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltera.shuffleemup.R;
import com.peltera.shuffleemup.activities.MainActivity;
import com.peltera.shuffleemup.utilities.Log4jExceptionHandler;

import org.apache.log4j.Logger;

public class IntroTwo extends Fragment {

    private static final Logger log = Logger.getLogger(IntroTwo.class.getSimpleName());
    
    private View rootview;

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // Each time the view is built, a new Log4jExceptionHandler becomes the process-wide
        // default for uncaught exceptions, replacing any earlier default handler.
        Thread.setDefaultUncaughtExceptionHandler(new Log4jExceptionHandler(MainActivity.getContext()));
        super.onActivityCreated(savedInstanceState);

        rootview = inflater.inflate(R.layout.fragment_intro_two,
                container, false);

        return rootview;

    }
}
