/*
 * Drives KbeaconButtonService under Robolectric with Bluetooth LE reported present and the adapter
 * enabled. Each test sets up beacons and presses through g_2 calls. A LocalBroadcastManager
 * receiver records the success, failure and test-click actions, so each test can assert what the
 * service announced and in what order. The tests cover starting from the app-wide broadcast, a
 * scan that stores the found MAC, the scan timeout, a direct connection to a stored MAC once the
 * adapter turns on, test-mode gating of presses, and the running flag across stop and destroy.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvatro.android.smartpanicsNG.StubServer;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import tb.g_2;

@RunWith(RobolectricTestRunner.class)
public class KbeaconButtonServiceTest {
    private static final String MAC = "C2:00:11:22:33:44";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(RenvaTroApplication.PREFS, Context.MODE_PRIVATE);
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // The service looks for the LE feature and an enabled adapter before it works. The imei
        // and bt_button_enabled preferences are stored for the same reason.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().enable();
        prefs.edit().putString("imei", "356938035643809").putBoolean("bt_button_enabled", true).commit();
        IntentFilter filter = new IntentFilter(BaseBtButtonService.ACTION_SUCCESS);
        filter.addAction(BaseBtButtonService.ACTION_FAILURE);
        filter.addAction("BT_TEST_CLICKED");
        // Only broadcasts sent through LocalBroadcastManager reach this receiver; app-wide
        // broadcasts from app.sendBroadcast do not.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        g_2.clearRange();
    }

    private ServiceController<KbeaconButtonService> start(String action) {
        // create() runs onCreate, then startCommand(0, 1) delivers the intent to onStartCommand
        // with flags 0 and start id 1.
        return Robolectric.buildService(KbeaconButtonService.class, new Intent(action)).create().startCommand(0, 1);
    }

    @Test
    public void theWorkersBroadcastStartsTheServiceScanning() {
        // idle() lets the registered receiver handle the broadcast, and that receiver is expected
        // to start the service with the START_SCAN action.
        app.sendBroadcast(new Intent("com.renvatro.android.smartpanicsNG.START_BLUETOOTH_SERVICE"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KbeaconButtonService.class.getName(), started.getComponent().getClassName());
        assertEquals("START_SCAN", started.getAction());
    }

    @Test
    public void aScanFindsTheBeaconInRangeAndKeepsItsMac() throws Exception {
        g_2.putInRange(MAC, -50, "B1");
        start("START_SCAN");
        // The scan result arrives off the main thread, so pumpUntil is needed to advance both
        // looper time and real time.
        StubServer.pumpUntil(() -> broadcasts.contains(BaseBtButtonService.ACTION_SUCCESS));
        assertEquals(MAC, prefs.getString("bt_beacon_mac", ""));
    }

    @Test
    public void aScanWithNoBeaconInRangeFailsAfterSixSeconds() {
        start("START_SCAN");
        // At 5.9 s nothing has been broadcast. Another 0.2 s passes the 6 s mark, and exactly one
        // FAILURE follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5900));
        assertTrue(broadcasts.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(List.of(BaseBtButtonService.ACTION_FAILURE), broadcasts);
    }

    @Test
    public void aStoredMacConnectsDirectlyOnceBluetoothIsOnAndPressesReachTheServiceInTestModeOnly() throws Exception {
        // Too weak a signal for a scan (-60 dBm at least): only a direct connection reaches it.
        g_2.putInRange(MAC, -80, "B1");
        prefs.edit().putString("bt_beacon_mac", MAC).putBoolean("bt_test_mode", true).commit();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // With the adapter off at start, the stored MAC cannot be reached yet.
        adapter.disable();
        start("START_SCAN");
        // Seven seconds is past the 6 s scan timeout, yet not even a FAILURE is sent: with a
        // stored MAC and Bluetooth off, the service waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(broadcasts.isEmpty());
        adapter.enable();
        // The service learns about the adapter coming on from this STATE_CHANGED broadcast, and
        // then the direct connection reports SUCCESS.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        StubServer.pumpUntil(() -> broadcasts.contains(BaseBtButtonService.ACTION_SUCCESS));

        g_2.press(MAC);
        StubServer.pumpUntil(() -> broadcasts.contains("BT_TEST_CLICKED"));

        // Clearing the list means the check below sees only what the second press caused.
        broadcasts.clear();
        prefs.edit().putBoolean("bt_test_mode", false).commit();
        g_2.press(MAC);
        // Only queued main-looper work runs here. Outside test mode, the press gives a toast and
        // no BT_TEST_CLICKED broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(broadcasts.contains("BT_TEST_CLICKED"));
        assertEquals(app.getString(com.renvatro.android.Aura.R.string.bt_test_not_allowed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopServiceStopsItAndItSaysSoWhileRunning() {
        ServiceController<KbeaconButtonService> service = start("STOP_SERVICE");
        // Even after STOP_SERVICE makes the service stop itself, the running flag stays true until
        // destroy runs.
        assertTrue(RenvaTroApplication.getPreferences().isBluetoothServiceRunning());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(RenvaTroApplication.getPreferences().isBluetoothServiceRunning());
    }
}
