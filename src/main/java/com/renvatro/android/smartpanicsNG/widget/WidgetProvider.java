/*
 * A home-screen widget provider that builds RemoteViews for each widget id. First it switches
 * resources to the saved language. Then it loads remote icons into the widget images with Glide,
 * wires each alert button to a WidgetReceiver broadcast when its mode is 1, and sets each button's
 * colour and visibility from its mode. onReceive sends update broadcasts to onUpdate with the ids
 * from the intent and leaves every other action to the base class.
 */
package com.renvatro.android.smartpanicsNG.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.renvatro.android.Aura.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.receiver.WidgetReceiver;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.AppWidgetTarget;

import com.bumptech.glide.request.transition.Transition;

import java.util.Locale;

import settings.PanicSettings;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * Captured once, when the provider is constructed. The icon URLs in onUpdate come from this
     * instance, while button modes, colours and the SOS text are read fresh from the application
     * settings on every update.
     */
    private final PanicSettings settings = RenvaTroApplication.getSettings().getPanicSettings();


    /**
     * Glide loads the URL as a 300x300 bitmap, and AppWidgetTarget places it into viewId of these
     * RemoteViews for appWidgetId. The placeholder shows while loading and the error drawable
     * shows if the load fails. The load is asynchronous, so the image can arrive after onUpdate
     * has already pushed the views.
     */
    private void loadIcon(Context appContext, int viewId, String url, RemoteViews remoteViews, int appWidgetId) {
        AppWidgetTarget widgetImage = new AppWidgetTarget(appContext,
                viewId, remoteViews, appWidgetId) {
            // Only delegates to the base class and adds no behaviour.
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                super.onResourceReady(resource, transition);
            }
        };

        RequestOptions alertOptions = new RequestOptions()
                .override(300, 300)
                .placeholder(R.drawable.ic_error_command)
                .error(R.drawable.ic_error_outline_black_36dp);

        Glide.with(appContext.getApplicationContext())
                .asBitmap()
                .load(url)
                .apply(alertOptions)
                .into(widgetImage);

    }

    /**
     * An empty URL skips loading, so the view keeps the image from the layout. The URL must not be
     * null, because isEmpty is called on it.
     */
    private void loadIconIfSet(Context appContext, int viewId, String url, RemoteViews remoteViews, int appWidgetId) {
        if (!url.isEmpty()) {
            loadIcon(appContext, viewId, url, remoteViews, appWidgetId);
        }
    }

    /**
     * A fixed grey used as the background of buttons in mode 2.
     */
    private int getDisabledColor(){
        return Color.parseColor("#8C9294");
    }

    /**
     * Does nothing when lang is null or empty. Otherwise it puts the new Locale into the
     * resources' configuration and applies it with updateConfiguration. Later string lookups on
     * this context, such as R.string.panic in onUpdate, then resolve in that language.
     */
    public void setLocale(Context context, String lang) {
        if (lang != null && !lang.equals("")) {

            Locale myLocale = new Locale(lang);
            Resources res = context.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = myLocale;
            res.updateConfiguration(conf, dm);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // The ids are only used for the update action, where they go straight to onUpdate.
        // onUpdate reads the array's length, so it needs a non-null array.
        int[] ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

        String action = intent.getAction();
        switch (action) {
            case AppWidgetManager.ACTION_APPWIDGET_UPDATE:
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

                this.onUpdate(context, appWidgetManager, ids);
                break;
            default:
                // The base class dispatches all other widget broadcasts to its own callbacks.
                super.onReceive(context, intent);
                break;

        }

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // For an empty array N is 0, so only the language steps below run and no widget is
        // touched.
        final int N = appWidgetIds.length;

        Context appContext = context.getApplicationContext();
        // Stores the current language again, with false as the second argument, before its code is
        // read on the next line.
        RenvaTroApplication.getPreferences().setLanguage(
                RenvaTroApplication.getPreferences().getLanguage(), false);

        // The locale is applied before any views are built, so the SOS label fallback below uses
        // localized text.
        String savedLang = RenvaTroApplication.getPreferences().getLanguage().getCode();
        setLocale(context, savedLang);

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];

            // Each widget gets a new RemoteViews from the widget layout. Any icon whose URL is set
            // is then loaded into its image view with loadIconIfSet.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);

            // ImageView
            loadIconIfSet(context, R.id.ivPanic, settings.getPanicIconUrl(), remoteViews, appWidgetId);
            loadIconIfSet(context, R.id.icon_fire_widget, settings.getFireIconUrl(), remoteViews, appWidgetId);
            loadIconIfSet(context, R.id.ivEstoyAqui, settings.getIAmHereIconUrl(), remoteViews, appWidgetId);
            loadIconIfSet(context, R.id.ivEnCamino, settings.getOnMyWayIconUrl(), remoteViews, appWidgetId);
            loadIconIfSet(context, R.id.ivAsistencia, settings.getAssistanceIconUrl(), remoteViews, appWidgetId);

            // Mode 1 is the only mode that attaches a click action: a broadcast with this action
            // to WidgetReceiver. In modes 0 and 2 no click intent is set on these new RemoteViews.
            if (RenvaTroApplication.getSettings().getSosButtonMode() == 1) {
                Intent intent = new Intent(context, WidgetReceiver.class);
                intent.setAction("com.renvatro.android.Aura.action.SmartPanicsSosIntent");
                // Create a PendingIntent to start the broadcast
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                // All buttons use request code 0. Their PendingIntents stay separate because the
                // intent actions differ, and actions count in intent equality.
                remoteViews.setOnClickPendingIntent(R.id.widget_sos_button, pendingIntent);

            }
            // Shows the configured SOS text unless it is empty, in which case it uses the
            // localized R.string.panic. For example, "" shows the panic string and "Help" shows
            // Help.
            remoteViews.setTextViewText(R.id.txtWidgetSos,
                    !RenvaTroApplication.getSettings().getSosButtonText().equals("") ? RenvaTroApplication.getSettings().getSosButtonText() : context.getText(R.string.panic));
            // The fire, assistance, SOS-timer and I-am-here buttons follow the same rule as SOS,
            // each with its own action string and button id.
            if (RenvaTroApplication.getSettings().getFireButtonMode() == 1) {
                Intent intent = new Intent(context, WidgetReceiver.class);
                intent.setAction("com.renvatro.android.Aura.action.SmartPanicsFireIntent");
                // Create a PendingIntent to start the broadcast
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                remoteViews.setOnClickPendingIntent(R.id.widget_fire_button, pendingIntent);
            }

            if (RenvaTroApplication.getSettings().getAssistanceButtonMode() == 1) {
                Intent intent = new Intent(context, WidgetReceiver.class);
                intent.setAction("com.renvatro.android.Aura.action.SmartPanicsAssistanceIntent");
                // Create a PendingIntent to start the broadcast
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                remoteViews.setOnClickPendingIntent(R.id.widget_assistance_button, pendingIntent);
            }

            if (RenvaTroApplication.getSettings().getSosTimerButtonMode() == 1) {
                Intent intent = new Intent(context, WidgetReceiver.class);
                intent.setAction("com.renvatro.android.Aura.action.SmartPanicsSosTimerIntent");
                // Create a PendingIntent to start the broadcast
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                remoteViews.setOnClickPendingIntent(R.id.widget_sos_timer_button, pendingIntent);
            }

            if (RenvaTroApplication.getSettings().getIAmHereButtonMode() == 1) {
                Intent intent = new Intent(context, WidgetReceiver.class);
                intent.setAction("com.renvatro.android.Aura.action.SmartPanicsIamHereIntent");
                // Create a PendingIntent to start the broadcast
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                remoteViews.setOnClickPendingIntent(R.id.widget_i_am_here_button, pendingIntent);
            }

            // Mode 2 shows the button greyed out, mode 0 hides it
            remoteViews.setInt(R.id.widget_sos_button, "setBackgroundColor", RenvaTroApplication.getSettings().getSosButtonMode() == 2 ? getDisabledColor() : RenvaTroApplication.getSettings().getSosButtonColor());
            remoteViews.setInt(R.id.widget_fire_button, "setBackgroundColor", RenvaTroApplication.getSettings().getFireButtonMode() == 2 ? getDisabledColor() : RenvaTroApplication.getSettings().getFireButtonColor());
            remoteViews.setInt(R.id.widget_assistance_button, "setBackgroundColor", RenvaTroApplication.getSettings().getAssistanceButtonMode() == 2 ? getDisabledColor() : RenvaTroApplication.getSettings().getAssistanceButtonColor());
            remoteViews.setInt(R.id.widget_sos_timer_button, "setBackgroundColor", RenvaTroApplication.getSettings().getSosTimerButtonMode() == 2 ? getDisabledColor() : RenvaTroApplication.getSettings().getSosTimerButtonColor());
            remoteViews.setInt(R.id.widget_i_am_here_button, "setBackgroundColor", RenvaTroApplication.getSettings().getIAmHereButtonMode() == 2 ? getDisabledColor() : RenvaTroApplication.getSettings().getIAmHereButtonColor());
            // For one button: mode 0 is hidden and not clickable. Mode 1 shows the configured
            // colour and is clickable. Mode 2 is grey, visible and not clickable. Any other mode
            // value is visible in the configured colour with no click action.
            remoteViews.setViewVisibility(R.id.widget_sos_button, RenvaTroApplication.getSettings().getSosButtonMode() == 0 ? View.GONE : View.VISIBLE);
            remoteViews.setViewVisibility(R.id.widget_fire_button, RenvaTroApplication.getSettings().getFireButtonMode() == 0 ? View.GONE : View.VISIBLE);
            remoteViews.setViewVisibility(R.id.widget_assistance_button, RenvaTroApplication.getSettings().getAssistanceButtonMode() == 0 ? View.GONE : View.VISIBLE);
            remoteViews.setViewVisibility(R.id.widget_sos_timer_button, RenvaTroApplication.getSettings().getSosTimerButtonMode() == 0 ? View.GONE : View.VISIBLE);
            remoteViews.setViewVisibility(R.id.widget_i_am_here_button, RenvaTroApplication.getSettings().getIAmHereButtonMode() == 0 ? View.GONE : View.VISIBLE);


            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }
}
