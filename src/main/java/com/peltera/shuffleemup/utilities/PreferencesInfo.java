/*
 * Holds the preference file names as constants: settings, controls and install info. The protected
 * name and key strings are visible only to this package and subclasses.
 */
package com.peltera.shuffleemup.utilities;

/**
 * ShuffleEmUp Info
 */
public class PreferencesInfo
{
    /** Preferences for settings. */
    public static final String PREFERENCES = "com.peltera.shuffleemup_preferences";

    /** Preferences for controls. */
    public static final String CUSTOM_PREFERENCES = "ShuffleEmUp_Prefs";
    protected static final String CUSTOM_NAME = "CustomPreferences";
    protected static final String CUSTOM_HELPER_KEY ="customprefs";

    /** Preferences for install info. */
    public static final String INSTALL_PREFERENCES = "ShuffleEmUp_Install_Prefs";
    protected static final String NAME = "Preferences";
    protected static final String HELPER_KEY ="prefs";
}
