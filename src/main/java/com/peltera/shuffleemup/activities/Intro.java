/*
 * Runs the first-launch walkthrough: six intro slides are shown through the AppIntro2 base class,
 * with the Done button visible and vibration on. Pressing Done stores firstLoad as false in the
 * install preferences, which Splash reads to choose between this screen and MainActivity. It then
 * opens MainActivity and closes itself.
 */
package com.peltera.shuffleemup.activities;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.peltera.shuffleemup.fragments.IntroFive;
import com.peltera.shuffleemup.fragments.IntroFour;
import com.peltera.shuffleemup.fragments.IntroOne;
import com.peltera.shuffleemup.fragments.IntroSix;
import com.peltera.shuffleemup.fragments.IntroThree;
import com.peltera.shuffleemup.fragments.IntroTwo;
import com.peltera.shuffleemup.utilities.CloudBackedSharedPreferences;
import com.github.paolorotolo.appintro.AppIntro2;

public class Intro extends AppIntro2 {
	
	/**
	 * Static, so every instance shares these; each call to init reopens them.
	 */
	private static SharedPreferences sharedPrefs;
	private static SharedPreferences installPrefs;
	private static SharedPreferences.Editor prefEditor;
	private static SharedPreferences.Editor installEditor;
	
	private IntroOne introOne = new IntroOne();
	private IntroTwo introtwo = new IntroTwo();
	private IntroThree introThree = new IntroThree();
	private IntroFour introFour = new IntroFour();
	private IntroFive introFive = new IntroFive();
	private IntroSix introSix = new IntroSix();
	

	@Override
	public void init(Bundle savedInstanceState) {

		// Initialize preferences
		sharedPrefs = getSharedPreferences("ShuffleEmUp_Prefs", Context.MODE_PRIVATE);
		// Same file name that Splash reads firstLoad from, so both activities see the same flag.
		installPrefs = getSharedPreferences("ShuffleEmUp_Install_Prefs", Context.MODE_PRIVATE);
		installEditor = installPrefs.edit();
		BackupManager sharedBackupManager = new BackupManager(this);
		// Cloud Backed Shared Preferences
		CloudBackedSharedPreferences cloudSharedPreferences = new CloudBackedSharedPreferences(sharedPrefs, sharedBackupManager);		
		// Edits made through this editor go through the CloudBackedSharedPreferences wrapper,
		// which holds the BackupManager created above.
		prefEditor = cloudSharedPreferences.edit();

        // Add the intro slides
        addSlide(introOne);
        // Slides appear in the order they are added.
        addSlide(introtwo);
        addSlide(introThree);
        addSlide(introFour);
        addSlide(introFive);
        addSlide(introSix);

        showDoneButton(true);

        // Turn vibration on and set intensity.
        setVibrate(true);
        setVibrateIntensity(30);
    }

	@Override
    public void onDonePressed(){
		// commit writes synchronously, so the flag is stored before MainActivity starts; Splash
		// reads firstLoad with a default of true, so only this false skips the intro on later
		// launches.
		installEditor.putBoolean("firstLoad", false).commit();
		Intent startMainActivity = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(startMainActivity);
        // Removes the intro from the back stack, so Back from MainActivity does not return here.
        finish();
    }

}
