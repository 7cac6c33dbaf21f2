/*
 * Tests HttpRequest against a local StubServer. The helper get clears success, runs one request in
 * HYBRID mode and pumps until its callback has set success and body. The first test checks that a
 * filtered search returns the expected two rows. After the server closes, the same URL still
 * succeeds with the earlier body, while a different URL fails. The second test checks that a
 * request with a wrong token is refused.
 */
package http;

import static org.junit.Assert.*;

import android.net.Uri;

import com.renvatro.android.smartpanicsNG.StubServer;

import common.ApiAuth;
import network.RequestMode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private Boolean success;
    private String body;

    private void get(String url) throws InterruptedException {
        // Clearing success first makes pumpUntil wait for this request's callback instead of
        // returning at once on a previous request's value.
        success = null;
        new HttpRequest(url, (ok, response) -> { success = ok; body = response; }, RequestMode.HYBRID).execute();
        StubServer.pumpUntil(() -> success != null);
    }

    private static String search(StubServer server, String filter) {
        return server.url("/rest/search/spcuentaseguimiento?filter=" + Uri.encode(filter));
    }

    @Test
    public void searchFiltersRowsAndHybridFallsBackToTheLastAnswer() throws Exception {
        StubServer server = new StubServer();
        String url = search(server, "[{\"property\":\"GrupoId\",\"value\":7}]") + ApiAuth.buildAuthQuery(false);
        try {
            get(url);
            assertTrue(success);
            JSONArray rows = new JSONObject(body).getJSONArray("rows");
            assertEquals(2, rows.length());
            assertEquals("Pablo Ruiz", rows.getJSONObject(0).getString("Nombre"));
            assertEquals("Marta Diaz", rows.getJSONObject(1).getString("Nombre"));
        } finally {
            server.close();
        }
        // The server is closed by now, so the next get can succeed only with the answer HYBRID
        // mode kept for this exact URL.
        String kept = body;
        get(url);
        assertTrue(success);
        assertEquals(kept, body);

        get(search(server, "[]") + ApiAuth.buildAuthQuery(false));
        assertFalse("nothing kept for another URL", success);
    }

    @Test
    public void aWrongAuthQueryIsRefused() throws Exception {
        try (StubServer server = new StubServer()) {
            get(search(server, "[]") + "&imei=356938035643809&token=wrong");
            assertFalse(success);
            assertFalse(new JSONObject(body).getBoolean("success"));
        }
    }
}
