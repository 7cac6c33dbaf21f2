/*
 * A worker that starts location tracking through the injected LocationManager2 and then posts an
 * ongoing notification; tapping the notification opens the app's launcher activity. Because the
 * constructor takes the location manager as a third argument, the worker must be built by a
 * factory that supplies it, not through the plain two-argument form. If either step throws, the
 * work reports failure.
 */
package com.renvatro.android.smartpanicsNG.service.workers;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.renvatro.android.Aura.R;
import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;

import notifications.NotificationBuilderFactory;

import location.LocationManager2;

public final class WorkerTrackingLocation extends Worker {
    private final Context appContext;
    private final WorkerParameters workerParams;
    private final LocationManager2 locationManager;

    public WorkerTrackingLocation(Context appContext, WorkerParameters workerParams, LocationManager2 locationManager) {
        super(appContext, workerParams);
        this.appContext = appContext;
        this.workerParams = workerParams;
        this.locationManager = locationManager;

    }
    private void showNotification() {
        Intent notificationIntent = new Intent(appContext, SplashActivity.class);
        notificationIntent.setAction("android.intent.action.MAIN");
        notificationIntent.addCategory("android.intent.category.LAUNCHER");

        // FLAG_IMMUTABLE stops the receiver of this PendingIntent from changing the launch intent.
        // Newer Android versions require a mutability flag here.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                appContext, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        String text = appContext.getResources().getString(R.string.notification_tracking_desc);
        NotificationCompat.Builder builder = new NotificationBuilderFactory(getApplicationContext())
                .createBuilder(appContext.getResources().getString(R.string.app_name), text);
        // Ongoing and not auto-cancelled, so the user cannot swipe the notification away, and
        // tapping it does not dismiss it.
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setContentIntent(pendingIntent);

        Notification notification = builder.build();
        // With the fixed id 400, each run replaces the same notification instead of adding another
        // one.
        NotificationManagerCompat.from(appContext).notify(400, notification);
    }

    @Override
    public ListenableWorker.Result doWork() {
        ListenableWorker.Result result;
        try {
            // Tracking is started before the notification is posted. If startTracking throws, no
            // notification appears and the catch below marks the work failed.
            this.locationManager.startTracking();
            this.showNotification();
            Log.d("spTag", "doWork starting");
            result = ListenableWorker.Result.success();
        } catch (Exception e) {
            Log.d("spTag", "doWork exception: " + e.getLocalizedMessage());
            // Failure ends this work request with no retry; this differs from the Bluetooth
            // worker, which reports success even on error.
            result = ListenableWorker.Result.failure();
        }

        return result;
    }
}
