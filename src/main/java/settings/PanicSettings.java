/*
 * Reads the five alarm-button icon URLs from the SharedPreferences it is given, one key per
 * button. Each getter returns an empty string when its key is unset, and nothing here writes these
 * keys.
 */
package settings;

import android.content.SharedPreferences;

/** The icon URLs of the alarm buttons; an empty URL keeps the default icon. */
public class PanicSettings {
    private final SharedPreferences prefs;

    public PanicSettings(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public String getPanicIconUrl() {
        return prefs.getString("panic_icon_url", "");
    }

    public String getFireIconUrl() {
        return prefs.getString("fire_icon_url", "");
    }

    public String getIAmHereIconUrl() {
        return prefs.getString("i_am_here_icon_url", "");
    }

    public String getOnMyWayIconUrl() {
        return prefs.getString("on_my_way_icon_url", "");
    }

    public String getAssistanceIconUrl() {
        return prefs.getString("assistance_icon_url", "");
    }
}
