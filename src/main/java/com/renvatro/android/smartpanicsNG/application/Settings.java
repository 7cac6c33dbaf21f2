/*
 * Reads each alarm button's mode and colour from the shared settings file, under keys built from
 * the button's name. For example, "fire" gives "fire_button_mode" and "fire_button_color". A
 * missing mode is 1, and a missing colour is the button's colour resource. getPanicSettings wraps
 * the same file in a new PanicSettings on each call.
 */
package com.renvatro.android.smartpanicsNG.application;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.renvatro.android.Aura.R;

import settings.PanicSettings;

/**
 * The alarm buttons' settings. A button's mode is 1 (armed), 2 (shown greyed out) or 0 (hidden).
 */
public class Settings {
    private final SharedPreferences prefs;
    private final Resources res;

    Settings(SharedPreferences prefs, Resources res) {
        this.prefs = prefs;
        this.res = res;
    }

    public PanicSettings getPanicSettings() {
        return new PanicSettings(prefs);
    }

    private int mode(String button) {
        // A button that was never configured counts as armed.
        return prefs.getInt(button + "_button_mode", 1);
    }

    private int color(String button, int defaultColor) {
        // The resource colour is looked up on every call, even when a colour is stored, because
        // the default argument is evaluated first.
        return prefs.getInt(button + "_button_color", res.getColor(defaultColor));
    }

    public int getSosButtonMode() {
        return mode("sos");
    }

    public int getFireButtonMode() {
        return mode("fire");
    }

    public int getAssistanceButtonMode() {
        return mode("assistance");
    }

    public int getSosTimerButtonMode() {
        return mode("sos_timer");
    }

    public int getIAmHereButtonMode() {
        return mode("i_am_here");
    }

    public int getSosButtonColor() {
        return color("sos", R.color.sos_button);
    }

    public int getFireButtonColor() {
        return color("fire", R.color.fire_button);
    }

    public int getAssistanceButtonColor() {
        return color("assistance", R.color.assistance_button);
    }

    public int getSosTimerButtonColor() {
        return color("sos_timer", R.color.sos_timer_button);
    }

    public int getIAmHereButtonColor() {
        return color("i_am_here", R.color.i_am_here_button);
    }

    public String getSosButtonText() {
        return prefs.getString("sos_button_text", "");
    }
}
