/*
 * Each test builds SplashActivity under Robolectric against its own StubServer, then waits until
 * the GroupMapFragment nested in MemberDetailFragment has drawn its markers. It then taps markers
 * or buttons and checks the views. Markers are read as the child views of the inner R.id.groupMap
 * fragment's view: each child's tag is a Marker whose own tag is the GroupMember, which name()
 * turns into a label. start() must run before groupMap(), tap(), text() and shown(), since it sets
 * page and map. Location is set through allowLocation before start.
 */
package app.groupmap;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static com.renvatro.android.smartpanicsNG.StubServer.pumpUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.Marker;
import com.renvatro.android.Aura.R;
import com.renvatro.android.smartpanicsNG.StubServer;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.GroupMember;
import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;
import com.renvatro.android.smartpanicsNG.features.tgroup.ConfigureGroupFragment;
import com.renvatro.android.smartpanicsNG.features.tgroup.GroupMemberActivity;

import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The program's start (SplashActivity) showing the group map against stubs/server.py. */
@RunWith(RobolectricTestRunner.class)
public class GroupMapTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private SplashActivity activity;
    /**
     * Found by start() among the activity's fragments. The map, profile and list screens checked
     * here are its child fragments.
     */
    private MemberDetailFragment page;
    private View map;

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /** Grants location; a null position leaves the device without a last fix. */
    private void allowLocation(Double lat, Double lng) {
        // Both permissions are granted whether or not a fix is given. A null position therefore
        // gives the app permission but no last known location.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        LocationManager manager = app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        if (lat != null) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat);
            fix.setLongitude(lng);
            fix.setTime(System.currentTimeMillis());
            // The same fix goes on both the GPS and passive providers, so whichever provider is
            // asked returns this position.
            shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
            shadowOf(manager).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix);
        }
    }

    /** Starts the app and returns the names on the map's markers once there are count of them. */
    private Set<String> start(int count) throws Exception {
        // setup() takes the activity through create, start and resume, so its fragments exist when
        // the loop below searches them.
        activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // If no MemberDetailFragment is found, page stays null and groupMap() throws.
            if (f instanceof MemberDetailFragment) page = (MemberDetailFragment) f;
        }
        // Both the GroupMapFragment and its inner map fragment's view must exist before markers
        // can be counted.
        pumpUntil(() -> groupMap() != null && groupMap().getChildFragmentManager().findFragmentById(R.id.groupMap).getView() != null);
        map = groupMap().requireView();
        ViewGroup markers = (ViewGroup) groupMap().getChildFragmentManager().findFragmentById(R.id.groupMap).getView();
        // Waits for an exact count: start(4) returns once four marker views exist, and start(0)
        // returns as soon as the view is empty.
        pumpUntil(() -> markers.getChildCount() == count);
        Set<String> names = new HashSet<>();
        // The names go into a set, so two markers with one name count once, and callers compare
        // distinct names only.
        for (int i = 0; i < count; i++) names.add(name(markers.getChildAt(i)));
        return names;
    }

    /**
     * Counts live threads named Picasso-Dispatcher. Picasso starts one per instance, so the
     * difference across start() shows how many instances the markers built.
     */
    private static long picassoDispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
    }

    private GroupMapFragment groupMap() {
        for (Fragment f : page.getChildFragmentManager().getFragments()) {
            if (f instanceof GroupMapFragment) return (GroupMapFragment) f;
        }
        return null;
    }

    private static String name(View markerView) {
        GroupMember member = (GroupMember) ((Marker) markerView.getTag()).getTag();
        // A member with an account is labelled by the account's nombre, otherwise by its pet's
        // name, as the marker Rex shows.
        return member.getCuentasegumiento() != null ? member.getCuentasegumiento().nombre : member.getPet().getNombre();
    }

    private void tap(String name) {
        ViewGroup markers = (ViewGroup) groupMap().getChildFragmentManager().findFragmentById(R.id.groupMap).getView();
        for (int i = 0; i < markers.getChildCount(); i++) {
            // Clicks every marker with that name, not only the first. performClick runs the
            // marker's click listener at once.
            if (name(markers.getChildAt(i)).equals(name)) markers.getChildAt(i).performClick();
        }
    }

    private String text(int id) {
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    private <T extends Fragment> T shown(Class<T> type) throws Exception {
        List<T> found = new ArrayList<>();
        pumpUntil(() -> {
            // Scans the page's children on each poll. found keeps growing across polls, and the
            // first match is returned.
            for (Fragment f : page.getChildFragmentManager().getFragments()) if (type.isInstance(f)) found.add(type.cast(f));
            return !found.isEmpty();
        });
        return found.get(0);
    }

    @Test
    public void startAsksForLocationAndShowsTheGroupAndItsPets() throws Exception {
        assertEquals(Set.of("Pablo Ruiz", "Marta Diaz", "Rex"), start(3));
        // Without allowLocation no permission is granted. The group still loads, and an alert
        // dialog is left showing.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void withLocationTheOwnEntryJoinsWithoutAsking() throws Exception {
        allowLocation(-34.6037, -58.3816);
        long dispatchers = picassoDispatchers();
        // With a fix, the own entry is added as a fourth marker, labelled with a trailing <>.
        assertEquals(Set.of("Pablo Ruiz", "Marta Diaz", "Rex", "Laura Gomez<>"), start(4));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // All four markers share one Picasso instance, so exactly one new dispatcher thread
        // appears.
        assertEquals("one image loader for all markers", dispatchers + 1, picassoDispatchers());
    }

    @Test
    public void markerTapFillsTheCardWithTheDistanceAndASecondTapHidesIt() throws Exception {
        allowLocation(-34.6090, -58.3980);
        start(4);
        tap("Pablo Ruiz");
        // The distance is filled in after the tap, so the test waits for the text rather than
        // reading it at once.
        pumpUntil(() -> text(R.id.tvDistance).equals("At 550 m"));
        assertEquals("+54 11 5555 0102", text(R.id.tvPhone));
        // The server's time carries a -03:00 offset and the card shows it in the JVM's default
        // zone. For example, 2026-12-18T09:30-03:00 reads 18/12/2026 12:30 in UTC.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mmXXX", Locale.US).parse("2026-12-18T09:30-03:00")), text(R.id.tvFecha));
        tap("Marta Diaz");
        pumpUntil(() -> text(R.id.tvDistance).equals("At 53 km"));
        assertEquals("Marta Diaz", text(R.id.tvNombre));
        // A second tap on the marker already shown hides the card.
        tap("Marta Diaz");
        assertEquals(View.GONE, map.findViewById(R.id.cvInfo).getVisibility());
        tap("Laura Gomez<>");
        assertEquals("Laura Gomez", text(R.id.tvNombre));
        // The own entry's card shows the name without <> and no distance. INVISIBLE keeps the
        // view's space, unlike GONE.
        assertEquals(View.INVISIBLE, map.findViewById(R.id.tvDistance).getVisibility());
        tap("Laura Gomez<>");
        assertEquals(View.GONE, map.findViewById(R.id.cvInfo).getVisibility());
    }

    @Test
    public void withoutADeviceFixTheDistanceUsesTheLastReportedPosition() throws Exception {
        // Permission is granted but there is no last fix, so the app has no device position of its
        // own.
        allowLocation(null, null);
        // This device's own account is in the group, at its last reported position.
        new URL(server.url("/rest/save/spcuentaseguimiento?imei=356938035643809&token=a91f3c7e&data=")
                + URLEncoder.encode("{\"GrupoId\":7,\"CuentaId\":1201,\"IMEI\":\"356938035643809\",\"Nombre\":\"Laura Gomez\","
                + "\"Latitud\":\"-34.6000\",\"Longitud\":\"-58.3700\"}", "UTF-8")).openStream().close();
        // The saved account appears as the own entry without <>, and its marker sits at the saved
        // longitude -58.3700 within 1e-9.
        assertEquals(Set.of("Pablo Ruiz", "Marta Diaz", "Rex", "Laura Gomez"), start(4));
        ViewGroup markers = (ViewGroup) groupMap().getChildFragmentManager().findFragmentById(R.id.groupMap).getView();
        for (int i = 0; i < 4; i++) {
            Marker marker = (Marker) markers.getChildAt(i).getTag();
            if (name(markers.getChildAt(i)).equals("Laura Gomez")) assertEquals(-58.37, marker.getPosition().longitude, 1e-9);
        }
        tap("Pablo Ruiz");
        // Without a device fix, the distance is measured from the saved position, which gives At 1
        // km here.
        pumpUntil(() -> text(R.id.tvDistance).equals("At 1 km"));

        // Leaving the map before the position arrives
        tap("Marta Diaz");
        // The map fragment is removed while the distance for Marta Diaz may still be pending.
        // commitNow completes the removal before the next line.
        page.getChildFragmentManager().beginTransaction().remove(groupMap()).commitNow();
        long end = System.currentTimeMillis() + 1000;
        // Waits about a second of wall time. With no assertion, the test checks only that nothing
        // throws in that time.
        pumpUntil(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void inGroupOnlyModeTheGroupIsDrawnWithoutTheLoadingView() throws Exception {
        app.getSharedPreferences(RenvaTroApplication.PREFS, 0).edit().putString("app_mode", "GROUP_ONLY").commit();
        // In this mode only the two members are drawn; Rex does not appear.
        assertEquals(Set.of("Pablo Ruiz", "Marta Diaz"), start(2));
        assertEquals(View.GONE, map.findViewById(R.id.view_loading).getVisibility());
    }

    @Test
    public void profileOpensTheMemberAndTheOwnEntryFetchesItsAccountFirst() throws Exception {
        allowLocation(-34.6037, -58.3816);
        start(4);
        tap("Pablo Ruiz");
        map.findViewById(R.id.llPerfil).performClick();
        // The profile is a fragment added to page's children, not a separate activity.
        GroupMemberActivity profile = shown(GroupMemberActivity.class);
        assertEquals("Pablo Ruiz", ((TextView) profile.requireView().findViewById(R.id.tvName)).getText().toString());
        activity.getOnBackPressedDispatcher().onBackPressed();
        pumpUntil(() -> page.getChildFragmentManager().getFragments().size() == 1);
        assertFalse(activity.isFinishing());

        tap("Laura Gomez<>");
        map.findViewById(R.id.llPerfil).performClick();
        // The own profile loads its account from the server first, so the test waits until the
        // second child fragment has a view.
        pumpUntil(() -> page.getChildFragmentManager().getFragments().size() == 2
                && page.getChildFragmentManager().getFragments().get(1).getView() != null);
        View own = page.getChildFragmentManager().getFragments().get(1).requireView();
        assertEquals("+54 11 5555 0101", ((TextView) own.findViewById(R.id.tvPhone)).getText().toString());
        assertEquals(View.INVISIBLE, page.requireView().findViewById(R.id.llButtons).getVisibility());
        activity.getOnBackPressedDispatcher().onBackPressed();
        pumpUntil(() -> page.getChildFragmentManager().getFragments().size() == 1);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // With only the map left, this back press finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedLoadShowsRetryAndRetryLoadsAgain() throws Exception {
        server.close();
        // With the server closed the load fails, and start(0) returns at once since no marker is
        // drawn.
        start(0);
        pumpUntil(() -> map.findViewById(R.id.view_retry).getVisibility() == View.VISIBLE);
        // The server is back before the retry, so the second load draws the three markers.
        server.start();
        map.findViewById(R.id.btn_retry).performClick();
        ViewGroup markers = (ViewGroup) groupMap().getChildFragmentManager().findFragmentById(R.id.groupMap).getView();
        pumpUntil(() -> markers.getChildCount() == 3);
        assertEquals(View.GONE, map.findViewById(R.id.view_retry).getVisibility());
    }

    @Test
    public void configOpensTheGroupScreenAndTheListCardShowsTheMembers() throws Exception {
        start(3);
        map.findViewById(R.id.fra_group_map_btn_config_member).performClick();
        assertEquals(ConfigureGroupFragment.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        map.findViewById(R.id.cvVerLista).performClick();
        ListView list = (ListView) shown(MemberListFragment.class).requireView();
        // The list holds two entries: the members, without the pet.
        pumpUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("Pablo Ruiz", list.getAdapter().getItem(0));
    }

    @Test
    public void formatDateReadsWhatDateToStringWritesAndFallsBack() throws Exception {
        Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse("2026-12-18T11:00:00-03:00");
        TimeZone before = TimeZone.getDefault();
        try {
            for (String zone : new String[] {"GMT-03:00", "America/Argentina/Buenos_Aires", "UTC"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(zone));
                // Date.toString() writes the time in the default zone, and formatDate must read it
                // back to the same wall time. The date is 11:00 at -03:00, so it reads 11:00 in
                // both -03:00 zones and 14:00 in UTC.
                assertEquals(zone.equals("UTC") ? "18/12/2026 14:00" : "18/12/2026 11:00",
                        new GroupMapFragment().formatDate(date.toString()));
            }
        } finally {
            // Restores the default zone so later tests in the same JVM are not shifted.
            TimeZone.setDefault(before);
        }
        // The literal text null gives the fallback.
        assertEquals("Sin datos", new GroupMapFragment().formatDate("null"));
    }
}
