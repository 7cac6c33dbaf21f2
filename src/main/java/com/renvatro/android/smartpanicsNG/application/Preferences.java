/*
 * Keeps the chosen language and whether the Bluetooth button service is running, both in the
 * shared settings file. setLanguage also changes the locale of the resources of the context it was
 * built with, which RenvaTroApplication makes the application itself.
 */
package com.renvatro.android.smartpanicsNG.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/** The user's preferences and the app's running state. */
public class Preferences {
    private final SharedPreferences prefs;
    private final Context context;

    Preferences(SharedPreferences prefs, Context context) {
        this.prefs = prefs;
        this.context = context;
    }

    public Language getLanguage() {
        // A missing value gives SYSTEM. valueOf throws on a stored name that matches no Language.
        return Language.valueOf(prefs.getString("language", Language.SYSTEM.name()));
    }

    /** Applies the language to the app's resources; save also stores it as the preference. */
    public void setLanguage(Language language, Boolean save) {
        if (save) {
            prefs.edit().putString("language", language.name()).apply();
        }
        // SYSTEM's code is empty, so for SYSTEM the resources' configuration is left as it is.
        if (!language.getCode().isEmpty()) {
            Resources res = context.getResources();
            Configuration conf = res.getConfiguration();
            conf.setLocale(new Locale(language.getCode()));
            res.updateConfiguration(conf, res.getDisplayMetrics());
        }
    }

    /**
     * BaseBtButtonService sets this to true in onCreate and back to false in onDestroy.
     */
    public boolean isBluetoothServiceRunning() {
        return prefs.getBoolean("bt_service_running", false);
    }

    public void setBluetoothServiceRunning(boolean running) {
        prefs.edit().putBoolean("bt_service_running", running).apply();
    }
}
