package com.renvatro.android.smartpanicsNG.application;

import android.content.SharedPreferences;

/** Values of this device that the whole app shares. */
public class AppGlobalData {
    private final SharedPreferences prefs;

    AppGlobalData(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public String getImei() {
        return prefs.getString("imei", "");
    }
}
