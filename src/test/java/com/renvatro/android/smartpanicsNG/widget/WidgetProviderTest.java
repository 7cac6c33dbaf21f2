/*
 * Exercises WidgetProvider through Robolectric's AppWidgetManager shadow. Creating a widget runs
 * the provider's update, and the test then reads the inflated view back. Preferences set each
 * button's mode (0 hidden, 1 clickable, 2 shown grey with no click handler), a custom colour and a
 * panic icon path. An empty SOS text falls back to "Panic" in the stored language, and pressing a
 * clickable button sends an alarm that the stub server stores.
 */
package com.renvatro.android.smartpanicsNG.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvatro.android.Aura.R;
import com.renvatro.android.smartpanicsNG.StubServer;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import common.ApiAuth;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(RenvaTroApplication.PREFS, Context.MODE_PRIVATE);
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    /** Adds a widget as the launcher does, which updates it; answers its id. */
    private int addWidget() {
        return shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget);
    }

    private CharSequence sosText(int id) {
        // Each read fetches the widget's current view again, so it reflects the latest update.
        return ((TextView) shadowOf(manager).getViewFor(id).findViewById(R.id.txtWidgetSos)).getText();
    }

    @Test
    public void updateArmsGreysAndHidesTheButtonsByModeAndLoadsTheIcons() throws Exception {
        int[] buttons = {R.id.widget_sos_button, R.id.widget_fire_button, R.id.widget_assistance_button,
                R.id.widget_sos_timer_button, R.id.widget_i_am_here_button};
        // The modes follow the same order as buttons and names: sos 1, fire 2, assistance 0,
        // sos_timer 2, i_am_here 1.
        int[] modes = {1, 2, 0, 2, 1};
        String[] names = {"sos", "fire", "assistance", "sos_timer", "i_am_here"};
        SharedPreferences.Editor editor = prefs.edit().putInt("i_am_here_button_color", 0xFF123456);
        for (int i = 0; i < names.length; i++) {
            editor.putInt(names[i] + "_button_mode", modes[i]);
        }
        // An 8×8 PNG written to a temp file. Its file path, not a URL, is stored as
        // panic_icon_url.
        File icon = File.createTempFile("icon", ".png");
        try (FileOutputStream out = new FileOutputStream(icon)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        editor.putString("panic_icon_url", icon.getPath()).commit();

        int id = addWidget();
        View widget = shadowOf(manager).getViewFor(id);
        // Expected backgrounds by button: sos uses the sos_button colour, both grey-mode buttons
        // use 0xFF8C9294, and i_am_here uses its stored custom colour. The 0 for assistance is
        // never checked, because a hidden button skips the colour check.
        int[] colors = {app.getColor(R.color.sos_button), 0xFF8C9294, 0, 0xFF8C9294, 0xFF123456};
        for (int i = 0; i < buttons.length; i++) {
            View button = widget.findViewById(buttons[i]);
            assertEquals(names[i], modes[i] == 0 ? View.GONE : View.VISIBLE, button.getVisibility());
            // Only mode 1 attaches a click handler; mode 2 is drawn but does nothing when tapped.
            assertEquals(names[i], modes[i] == 1, button.hasOnClickListeners());
            if (modes[i] != 0) {
                assertEquals(names[i], colors[i], ((ColorDrawable) button.getBackground()).getColor());
            }
        }
        // The icon loads asynchronously, so the view is polled until ivPanic has a drawable.
        StubServer.pumpUntil(() -> ((ImageView) shadowOf(manager).getViewFor(id).findViewById(R.id.ivPanic)).getDrawable() != null);
        // The fire icon stays empty: the stored panic icon is applied only to ivPanic.
        assertNull(((ImageView) widget.findViewById(R.id.icon_fire_widget)).getDrawable());
    }

    @Test
    public void anEmptySosTextShowsPanicInThePreferredLanguage() {
        int id = addWidget();
        // With no sos_button_text and no language stored, the label reads "Panic".
        assertEquals("Panic", sosText(id).toString());

        prefs.edit().putString("language", "SPANISH").commit();
        // The update broadcast carries the widget id. idle() below delivers it to the provider,
        // which redraws in Spanish.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Pánico", sosText(id).toString());

        prefs.edit().putString("sos_button_text", "Ayuda").commit();
        // Calling onUpdate directly runs it synchronously, so no looper step is needed before
        // reading the text.
        shadowOf(manager).getAppWidgetProviderFor(id).onUpdate(app, manager, new int[] {id});
        assertEquals("Ayuda", sosText(id).toString());
    }

    private static JSONArray alarms(StubServer server) {
        try (InputStream in = new URL(server.url("/rest/search/alarmas" + ApiAuth.buildAuthQuery(true))).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("rows");
        } catch (Exception e) {
            return new JSONArray(); // no table before the first alarm
        }
    }

    @Test
    public void aPressOfAnArmedButtonStoresItsAlarmOnTheServer() throws Exception {
        try (StubServer server = new StubServer()) {
            int id = addWidget();
            // No fire_button_mode is stored in this test, yet the click still leads to a stored
            // alarm.
            shadowOf(manager).getViewFor(id).findViewById(R.id.widget_fire_button).performClick();
            StubServer.pumpUntil(() -> alarms(server).length() > 0);
            JSONObject alarm = alarms(server).getJSONObject(0);
            assertEquals("FIRE", alarm.getString("Alarma"));
            // The IMEI and CuentaId come from the identity preferences the StubServer constructor
            // writes.
            assertEquals("356938035643809", alarm.getString("IMEI"));
            assertEquals(1201, alarm.getInt("CuentaId"));
            // The table is queried again after the first alarm arrives, to show that one press
            // stores exactly one alarm.
            assertEquals(1, alarms(server).length());
        }
    }
}
