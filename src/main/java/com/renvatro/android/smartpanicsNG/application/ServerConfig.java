package com.renvatro.android.smartpanicsNG.application;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.renvatro.android.Aura.R;

/** Where the app's REST server is: a base URL without port, and the port. */
public class ServerConfig {
    private final SharedPreferences prefs;
    private final Resources res;

    ServerConfig(SharedPreferences prefs, Resources res) {
        this.prefs = prefs;
        this.res = res;
    }

    public String getBaseUrl() {
        return prefs.getString("server_base_url", res.getString(R.string.server_base_url));
    }

    public int getPort() {
        return prefs.getInt("server_port", res.getInteger(R.integer.server_port));
    }
}
