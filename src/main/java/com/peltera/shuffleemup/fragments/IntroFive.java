/*
 * Shows one fixed intro page by inflating fragment_intro_five; as a support-library Fragment it
 * needs a host using the support FragmentManager.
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

public class IntroFive extends Fragment {

    private static final Logger log = Logger.getLogger(IntroFive.class.getSimpleName());
    
    private View rootview;

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // Each view creation installs a new Log4jExceptionHandler as the default for uncaught
        // exceptions in every thread that has no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(new Log4jExceptionHandler(MainActivity.getContext()));
        super.onActivityCreated(savedInstanceState);

        rootview = inflater.inflate(R.layout.fragment_intro_five,
                container, false);

        return rootview;

    }
}
