package com.renvatro.android.smartpanicsNG.application;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

import com.renvatro.android.smartpanicsNG.features.btbutton.service.KbeaconButtonService;

/**
 * The application: keeps the account, server, preference and button settings in one
 * SharedPreferences file and hands them out through static accessors.
 */
public class RenvaTroApplication extends Application {
    public static final String PREFS = "aura_settings";

    private static RenvaTroApplication instance;
    /** The usuiId of this device's row in the group, set when the group map loads. */
    public static int currentUsuiId;

    private AccountData accountData;
    private AppGlobalData appGlobalData;
    private ServerConfig serverConfig;
    private Preferences preferences;
    private Settings settings;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        accountData = new AccountData(prefs);
        appGlobalData = new AppGlobalData(prefs);
        serverConfig = new ServerConfig(prefs, getResources());
        preferences = new Preferences(prefs, this);
        settings = new Settings(prefs, getResources());
        registerBluetoothServiceStarter();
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
                context.startService(new Intent(context, KbeaconButtonService.class).setAction("START_SCAN"));
            }
        };
        IntentFilter filter = new IntentFilter("com.renvatro.android.smartpanicsNG.START_BLUETOOTH_SERVICE");
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(starter, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(starter, filter);
        }
    }

    public boolean isBtButtonDisabled() {
        return getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("bt_button_disabled", false);
    }

    public boolean isBtTestMode() {
        return getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("bt_test_mode", false);
    }
}
