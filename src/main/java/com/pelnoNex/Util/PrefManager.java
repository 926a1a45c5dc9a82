/*
 * Stores a single first-launch flag in its own preferences file, kept apart from the file named by
 * GlobalConstants.
 */
package com.pelnoNex.Util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {
    // Shared preferences file name
    private static final String PREF_NAME = "orbis-welcome";
    int PRIVATE_MODE = 0;
    SharedPreferences pref;
    // All Shared Preferences Keys
    private static final String IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch";
    // Editor for Shared preferences
    SharedPreferences.Editor editor;
    // Context
    Context _context;

    public PrefManager(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // One editor is kept for the object's lifetime and reused by every write.
        editor = pref.edit();
    }

    public void setFirstTimeLaunch(boolean isFirstTime) {
        editor.putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime);
        editor.commit();
    }

    public boolean isFirstTimeLaunch() {
        // Defaults to true, so a fresh install reports a first launch until a value is stored.
        return pref.getBoolean(IS_FIRST_TIME_LAUNCH, true);
    }

}
