/*
 * Hosts SearchAddressActivity, used here as a fragment, in a plain AppCompatActivity and points
 * its places URL at the stub server. The tests check that a request goes out only 500 ms after the
 * last keystroke, and that tapping a prediction hands an Address to the listener. They also check
 * that an unreachable server shows the connection-error toast, while removing the fragment before
 * that failure shows nothing.
 */
package com.renvatro.android.smartpanicsNG.features.common.searchaddress;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renvatro.android.Aura.R;
import com.renvatro.android.smartpanicsNG.StubServer;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchAddressActivityTest {
    private StubServer server;
    private Address selected;
    private AppCompatActivity host;
    private ListView list;
    private EditText input;

    @Before
    public void setUp() throws Exception {
        // The StubServer constructor already writes the server preferences; places_base_url is
        // added on top of them.
        server = new StubServer();
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(RenvaTroApplication.PREFS, Context.MODE_PRIVATE).edit()
                .putString("places_base_url", server.url("/place")).commit();
        SearchAddressActivity fragment = new SearchAddressActivity();
        // selected stays null until tapping a prediction delivers its details.
        fragment.setListener(details -> selected = details);
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow attaches the fragment at once, so its views can be found on the next lines.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        list = host.findViewById(R.id.listPredictions);
        input = host.findViewById(R.id.inputAddress);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void typingListsMatchesAfterTheWaitAndTappingOneHandsItsDetails() throws Exception {
        // Trace of the wait: "a" at 0 ms, then "aV" at 300 ms restarts the wait. After 499 more ms
        // it is still 1 ms short. The real 300 ms sleep and advance(0) would let any request
        // already sent come back, so the empty list and missing toast show that none was sent.
        input.setText("a");
        advance(300);
        input.append("V");
        advance(499);
        Thread.sleep(300);
        advance(0);
        assertEquals("nothing requested before 500 ms", 0, list.getAdapter().getCount());
        assertNull(ShadowToast.getLatestToast());

        // This last millisecond completes 500 ms since "aV" was typed, and the request goes out.
        advance(1);
        StubServer.pumpUntil(() -> list.getAdapter().getCount() > 0);
        // For this query the stub answers with two predictions, and the Santa Fe one is at index
        // 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Av. Santa Fe 3100, Buenos Aires",
                ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());

        // Clicking position 1 fetches that prediction's details asynchronously, so the test polls
        // until the listener fires.
        list.performItemClick(null, 1, 1);
        StubServer.pumpUntil(() -> selected != null);
        assertEquals("Av. Santa Fe 3100, Buenos Aires", selected.getAddressLine(0));
        assertEquals(-34.5881, selected.getLatitude(), 1e-6);
        assertEquals(-58.4105, selected.getLongitude(), 1e-6);
    }

    @Test
    public void withTheServerStoppedTheSearchToastsAConnectionError() throws Exception {
        // The server is closed before typing, so the request after the wait cannot connect.
        server.close();
        input.setText("av");
        StubServer.pumpUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.connection_error_android),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void leavingBeforeAFailedSearchEndsShowsNoError() throws Exception {
        server.close();
        input.setText("av");
        // The fragment is removed right after typing, before the 500 ms wait ends and before the
        // connection fails.
        host.getSupportFragmentManager().beginTransaction().remove(host.getSupportFragmentManager().getFragments().get(0)).commitNow();
        long end = System.currentTimeMillis() + 1500;
        // The deadline uses the wall clock, so the loop keeps advancing the looper 10 ms per pass
        // for about 1.5 s of real time. The final assert in pumpUntil always passes here.
        StubServer.pumpUntil(() -> System.currentTimeMillis() > end);
        assertNull(ShadowToast.getLatestToast());
    }
}
