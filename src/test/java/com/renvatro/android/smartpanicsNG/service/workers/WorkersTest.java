/*
 * Runs the app's WorkManager workers for real under Robolectric. Each test gets a fresh
 * WorkManager, enqueues a one-time request, and pumps the looper until the work reaches a finished
 * state. Tracking is checked by its notification, id 400, opening SplashActivity, and by polling
 * the last position the stub server stored after a simulated GPS fix. Without a server, location
 * permissions or GPS, the same worker fails and posts nothing. The Bluetooth worker's start
 * broadcasts are counted against the running flag and network state, and an activity coming to the
 * foreground enqueues both unique works once.
 */
package com.renvatro.android.smartpanicsNG.service.workers;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static com.renvatro.android.smartpanicsNG.StubServer.pumpUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.renvatro.android.smartpanicsNG.StubServer;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;

import common.ApiAuth;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WorkersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WorkManager workManager;

    /** WorkManager keeps its instance in a static: each test's application makes its own. */
    @Before
    public void newWorkManager() throws Exception {
        // Reflection clears the static instance and the delegate, so getInstance below builds a
        // WorkManager for this test's application rather than reusing one bound to an earlier
        // test.
        Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        WorkManagerImpl.setDelegate(null);
        workManager = WorkManager.getInstance(app);
    }

    private WorkInfo.State state(OneTimeWorkRequest request) {
        try {
            // get() blocks on the future. Checked exceptions are wrapped so the method can be used
            // inside the BooleanSupplier lambda.
            return workManager.getWorkInfoById(request.getId()).get().getState();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private WorkInfo.State run(Class<? extends ListenableWorker> worker) throws Exception {
        OneTimeWorkRequest request = OneTimeWorkRequest.from(worker);
        // Waiting on getResult() means the request is stored before its state is queried, so
        // getWorkInfoById can find it.
        workManager.enqueue(request).getResult().get();
        // isFinished is true for SUCCEEDED, FAILED and CANCELLED, so a failed run also ends the
        // wait.
        pumpUntil(() -> state(request).isFinished());
        return state(request);
    }

    private Notification tracking() {
        // Returns null when no notification was posted under id 400.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(400);
    }

    private static String lastLatitude(StubServer server) {
        // Asks the stub server for one position row with the app's auth query parameters and reads
        // sp_rLatitud from the first row. Any failure is rethrown unchecked so it can be used
        // inside the pumpUntil lambda.
        try (InputStream in = new URL(server.url("/rest/search/p_posicionesSP?limit=1" + ApiAuth.buildAuthQuery(false))).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("rows").getJSONObject(0).getString("sp_rLatitud");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void trackingShowsItsNotificationAndReportsEachFix() throws Exception {
        try (StubServer server = new StubServer()) {
            // Location permissions and an enabled GPS provider are set before the run; the failing
            // test below has neither and no server.
            shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
            LocationManager manager = app.getSystemService(LocationManager.class);
            shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            // The work succeeds once tracking has started. The fix below is simulated after the
            // work has finished, yet it still reaches the server.
            assertEquals(WorkInfo.State.SUCCEEDED, run(WorkerTrackingLocation.class));
            assertEquals(SplashActivity.class.getName(),
                    shadowOf(tracking().contentIntent).getSavedIntent().getComponent().getClassName());

            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(-34.55);
            fix.setLongitude(-58.46);
            fix.setTime(System.currentTimeMillis());
            shadowOf(manager).simulateLocation(fix);
            // Each pass makes a fresh HTTP request, until the latest stored latitude equals the
            // fix's value as the string "-34.55".
            pumpUntil(() -> lastLatitude(server).equals("-34.55"));
        }
    }

    @Test
    public void aTrackingStartThatThrowsFailsWithoutNotification() throws Exception {
        // With no stub server, no granted location permission and no GPS provider enabled, the
        // tracking work ends FAILED and posts nothing under id 400.
        assertEquals(WorkInfo.State.FAILED, run(WorkerTrackingLocation.class));
        assertNull(tracking());
    }

    private long startRequests() {
        // Counts every START_BLUETOOTH_SERVICE broadcast Robolectric recorded during the test.
        return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction)
                .filter("com.renvatro.android.smartpanicsNG.START_BLUETOOTH_SERVICE"::equals).count();
    }

    @Test
    public void bluetoothWorkerAsksForTheServiceOnlyOnlineWhileItIsNotRunning() throws Exception {
        // Trace: the first run is online and the service is not running, so one broadcast is sent.
        // The second run has bt_service_running set to true and sends none. The third run has the
        // flag false but no active network, so it succeeds without one. The total stays at 1.
        run(WorkerBluetoothService.class);
        assertEquals(1, startRequests());
        app.getSharedPreferences(RenvaTroApplication.PREFS, 0).edit().putBoolean("bt_service_running", true).commit();
        run(WorkerBluetoothService.class);
        app.getSharedPreferences(RenvaTroApplication.PREFS, 0).edit().putBoolean("bt_service_running", false).commit();
        // A null active network makes the device look offline to code that checks
        // ConnectivityManager.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(WorkInfo.State.SUCCEEDED, run(WorkerBluetoothService.class));
        assertEquals(1, startRequests());
    }

    @Test
    public void comingToTheForegroundEnqueuesBothWorkers() throws Exception {
        // Setting up androidx.startup's InitializationProvider runs the initializers declared in
        // the manifest before any activity is created.
        Robolectric.setupContentProvider(InitializationProvider.class);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Exactly one entry under each unique name shows that each work was enqueued once, not
        // twice.
        assertEquals(1, workManager.getWorkInfosForUniqueWork("tracking_location").get().size());
        assertEquals(1, workManager.getWorkInfosForUniqueWork("bluetooth_service").get().size());
        // Moving the activity to the background and running 1 s of looper time lets anything
        // posted on leaving the foreground run while the test is still active.
        activity.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
