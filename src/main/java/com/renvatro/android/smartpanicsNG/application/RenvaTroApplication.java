/*
 * Sets the process up. attachBaseContext opens the one settings file and builds the five wrappers
 * over it, and the static getters hand them out through the single instance. instance is null
 * until attachBaseContext runs, so the getters work only from then on. onCreate adds
 * ForegroundBackgroundListener to the process lifecycle and registers a receiver that starts
 * KbeaconButtonService. onEnterForeground queues the tracking and Bluetooth workers, and
 * getWorkManagerConfiguration tells WorkManager how to build the tracking worker.
 */
package com.renvatro.android.smartpanicsNG.application;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.Configuration;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import com.renvatro.android.smartpanicsNG.features.btbutton.service.KbeaconButtonService;
import com.renvatro.android.smartpanicsNG.service.workers.WorkerBluetoothService;
import com.renvatro.android.smartpanicsNG.service.workers.WorkerTrackingLocation;
import com.renvatro.android.smartpanicsNG.utils.ForegroundBackgroundListener;

import location.LocationManager2;

/**
 * The application: keeps the account, server, preference and button settings in one
 * SharedPreferences file and hands them out through static accessors.
 */
public class RenvaTroApplication extends Application implements Configuration.Provider {
    /**
     * This is the file that every settings wrapper and BaseBtButtonService read. A different name
     * would start from an empty file.
     */
    public static final String PREFS = "aura_settings";

    /**
     * Set in attachBaseContext and not reset afterwards.
     */
    private static RenvaTroApplication instance;
    /** The usuiId of this device's row in the group, set when the group map loads. */
    public static int currentUsuiId;

    private AccountData accountData;
    private AppGlobalData appGlobalData;
    private ServerConfig serverConfig;
    private Preferences preferences;
    private Settings settings;

    /**
     * Robolectric, the host here, creates the manifest's receivers before onCreate, and
     * WidgetProvider reads the settings when it is created: they are there from attach on.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
        // All five wrappers share this one SharedPreferences object, so a value written through
        // one is seen by the others. AccountData and AppGlobalData both read the same "imei" key.
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        accountData = new AccountData(prefs);
        appGlobalData = new AppGlobalData(prefs);
        serverConfig = new ServerConfig(prefs, getResources());
        // Preferences is given this application as its context, so setLanguage changes the
        // application's resources.
        preferences = new Preferences(prefs, this);
        settings = new Settings(prefs, getResources());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new ForegroundBackgroundListener());
        registerBluetoothServiceStarter();
    }

    /** WorkManager's configuration: WorkerTrackingLocation is built with its LocationManager2. */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setWorkerFactory(new WorkerFactory() {
            @Override
            public ListenableWorker createWorker(@NonNull Context appContext, @NonNull String workerClassName,
                                                 @NonNull WorkerParameters workerParameters) {
                // The worker is matched by its full class name. A new LocationManager2 over the
                // app context is built for each one.
                if (workerClassName.equals(WorkerTrackingLocation.class.getName())) {
                    return new WorkerTrackingLocation(appContext, workerParameters, new LocationManager2(appContext));
                }
                // The default factory builds the other workers.
                return null;
            }
        }).build();
    }

    /** The app came to the foreground: tracking and the Bluetooth check run, once each at a time. */
    public static void onEnterForeground() {
        WorkManager workManager = WorkManager.getInstance(getAppContext());
        // KEEP leaves a pending or running work of this name as it is, so coming back to the
        // foreground while it runs queues nothing. Once it has finished, the next call queues a
        // new one.
        workManager.enqueueUniqueWork("tracking_location", ExistingWorkPolicy.KEEP,
                OneTimeWorkRequest.from(WorkerTrackingLocation.class));
        workManager.enqueueUniqueWork("bluetooth_service", ExistingWorkPolicy.KEEP,
                OneTimeWorkRequest.from(WorkerBluetoothService.class));
    }

    public static RenvaTroApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static AccountData getAccountData() {
        return instance.accountData;
    }

    public static AppGlobalData getAppGlobalData() {
        return instance.appGlobalData;
    }

    public static ServerConfig getServerConfig() {
        return instance.serverConfig;
    }

    public static Preferences getPreferences() {
        return instance.preferences;
    }

    public static Settings getSettings() {
        return instance.settings;
    }

    /** WorkerBluetoothService's broadcast starts the Bluetooth button service, scanning. */
    private void registerBluetoothServiceStarter() {
        BroadcastReceiver starter = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every matching broadcast sends START_SCAN. If the service is already running,
                // startService only delivers the intent to it again.
                context.startService(new Intent(context, KbeaconButtonService.class).setAction("START_SCAN"));
            }
        };
        IntentFilter filter = new IntentFilter("com.renvatro.android.smartpanicsNG.START_BLUETOOTH_SERVICE");
        // The export flag exists from API 33 on. NOT_EXPORTED keeps other apps' broadcasts out.
        // Older versions register the receiver without it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(starter, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(starter, filter);
        }
    }

    public boolean isBtButtonDisabled() {
        // Reads the same settings file directly rather than through a wrapper. The value is false
        // when the key was never written.
        return getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("bt_button_disabled", false);
    }

    public boolean isBtTestMode() {
        return getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("bt_test_mode", false);
    }
}
