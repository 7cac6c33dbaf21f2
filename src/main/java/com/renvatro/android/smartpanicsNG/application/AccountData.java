/*
 * Reads the signed-in account's fields from the settings file that RenvaTroApplication opens. Each
 * getter reads its key when called and falls back to a default when the key is missing.
 */
package com.renvatro.android.smartpanicsNG.application;

import android.content.SharedPreferences;

import common.AppMode;

/** The signed-in account, as stored in the settings. */
public class AccountData {
    private final SharedPreferences prefs;

    AccountData(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public AppMode getAppMode() {
        // A missing value gives GROUP_AND_PETS. A stored name that matches no AppMode makes
        // valueOf throw IllegalArgumentException.
        return AppMode.valueOf(prefs.getString("app_mode", AppMode.GROUP_AND_PETS.name()));
    }

    public String getNombre() {
        return prefs.getString("nombre", "");
    }

    public String getImei() {
        return prefs.getString("imei", "");
    }

    public int getGrupoId() {
        return prefs.getInt("grupo_id", 0);
    }

    public int getCuentaId() {
        return prefs.getInt("cuenta_id", 0);
    }

    public String getToken() {
        return prefs.getString("token", "");
    }
}
