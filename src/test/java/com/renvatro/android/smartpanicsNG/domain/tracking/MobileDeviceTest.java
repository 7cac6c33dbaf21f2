/*
 * Checks MobileDevice objects built from JSON by Gson. The tests cover key-to-getter mapping, the
 * state that calculateState derives from fix age, speed, heading and alarm time, how
 * updatePosition treats null and empty input, and a Parcel round trip. The timestamp helpers count
 * back from the current clock, so age thresholds hold on whatever day the tests run.
 */
package com.renvatro.android.smartpanicsNG.domain.tracking;

import static org.junit.Assert.*;

import android.os.Parcel;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileDeviceTest {
    private static String minutesAgo(String pattern, int minutes) {
        // minutes * 60000L is computed as a long, so large minute counts cannot overflow int.
        // Locale.US keeps the formatted digits ASCII.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(System.currentTimeMillis() - minutes * 60000L));
    }

    private static String gpsTime(int minutesAgo) {
        return minutesAgo("yyyy-MM-dd'T'HH:mm:ss", minutesAgo);
    }

    private static int state(String velocidad, String rumbo, int gpsMinutesAgo, String alarm, int before) {
        // Only sta_nestado is set. state is then overwritten with `before`, so each case shows
        // whether calculateState replaces the previous state or keeps it.
        MobileDevice device = new Gson().fromJson("{\"sta_nestado\":\"x\"}", MobileDevice.class);
        device.state = before;
        device.updatePosition(new GpsFix(velocidad, "1", "2", rumbo, "5", gpsTime(gpsMinutesAgo), alarm));
        // With these arguments, a fix 3 minutes old counts as fresh and one 20 minutes old becomes
        // OLD, as the cases below show.
        device.calculateState(10, 5);
        return device.getState();
    }

    @Test
    public void readsARowByTheAnnotatedKeys() {
        MobileDevice device = new Gson().fromJson("{\"Id\":\"M7\",\"cue_cnombre\":\"Rex\",\"cue_iid\":55,"
                + "\"gps_rLatitud\":\"-34.6\",\"gps_iRumbo\":\"90\",\"tip_nTipo\":\"3\",\"ParkingLot\":true}", MobileDevice.class);
        assertEquals("M7", device.getMovilId());
        assertEquals("Rex", device.getNombre());
        assertEquals(55, device.getCuentaId());
        assertEquals("-34.6", device.getLatitud());
        // gps_rLongitud is missing from the JSON, yet the getter returns "0.0", so an absent
        // coordinate reads as that default.
        assertEquals("0.0", device.getLongitud());
        assertEquals("90", device.getRumbo());
        // A tip_nTipo of "3" maps to TYPE_PETGUARD.
        assertEquals(MobileDevice.TYPE_PETGUARD, device.getTipnTipo());
        assertTrue(device.getParkingLot());
    }

    @Test
    public void calculateStateFollowsAgeSpeedHeadingAndAlarm() {
        // Moving at 40 with heading 90 on a 3-minute-old fix gives MOVING, even when the prior
        // state was OLD.
        assertEquals(MobileDevice.MOVING, state("40", "90", 3, "", MobileDevice.OLD));
        assertEquals(MobileDevice.STOPPED, state("0", "90", 3, "", MobileDevice.MOVING));
        assertEquals(MobileDevice.OLD, state("40", "90", 20, "", MobileDevice.MOVING));
        // A heading of "0" gives OLD even on a fresh, fast fix.
        assertEquals(MobileDevice.OLD, state("40", "0", 3, "", MobileDevice.MOVING));
        // Alarm times use MM/dd/yyyy HH:mm:ss, a different pattern from the GPS time.
        String recentAlarm = minutesAgo("MM/dd/yyyy HH:mm:ss", 1);
        assertEquals(MobileDevice.WITH_ALARM, state("40", "90", 3, recentAlarm, MobileDevice.MOVING));
        // An alarm 30 minutes old no longer counts, so WITH_ALARM falls back to MOVING.
        assertEquals(MobileDevice.MOVING, state("40", "90", 3, minutesAgo("MM/dd/yyyy HH:mm:ss", 30), MobileDevice.WITH_ALARM));
    }

    @Test
    public void updatePositionKeepsOldTimesAndDefaultsNulls() {
        MobileDevice device = new Gson().fromJson("{}", MobileDevice.class);
        String time = gpsTime(2);
        device.updatePosition(new GpsFix("40", "-34.6", "-58.4", "90", "3", time, "01/02/2026 10:00:00"));
        // In the second fix, the null coordinates and accuracy become "0.0" and the null speed
        // becomes "". The empty GPS and alarm times leave the first fix's times in place.
        device.updatePosition(new GpsFix(null, null, null, null, null, "", ""));
        assertEquals("0.0", device.getLatitud());
        assertEquals("0.0", device.getLongitud());
        assertEquals("0.0", device.getAccuracy());
        assertEquals("", device.getVelocidad());
        // Formatting back with the same pattern compares the kept time to the second.
        assertEquals(time, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(device.getFechaHoraGPS()));
        assertNotNull(device.getFechaHoraUltimaAlarma());
    }

    @Test
    public void parcelRoundTripKeepsTheParcelledFields() {
        // cue_ccalle is set, but the copy is checked only for fields that travel through the
        // Parcel.
        MobileDevice device = new Gson().fromJson("{\"Id\":\"M7\",\"cue_cnombre\":\"Rex\",\"cue_iid\":55,\"Domain\":\"AB123\","
                + "\"Photo\":\"rex.png\",\"ParkingLot\":true,\"cue_ccalle\":\"not parcelled\"}", MobileDevice.class);
        device.updatePosition(new GpsFix("40", "-34.6", "-58.4", "90", "3", gpsTime(3), ""));
        // The state is computed before writing, so the later MOVING check shows that state is
        // carried in the Parcel.
        device.calculateState(10, 5);
        Parcel parcel = Parcel.obtain();
        device.writeToParcel(parcel, 0);
        // The read position is rewound to 0; otherwise createFromParcel would start at the end of
        // the written data.
        parcel.setDataPosition(0);
        MobileDevice copy = MobileDevice.CREATOR.createFromParcel(parcel);
        assertEquals("M7", copy.getMovilId());
        assertEquals("Rex", copy.getNombre());
        assertEquals(55, copy.getCuentaId());
        assertEquals("AB123", copy.getPatente());
        assertEquals("rex.png", copy.getPhoto());
        assertEquals("-58.4", copy.getLongitud());
        assertEquals(MobileDevice.MOVING, copy.getState());
        assertTrue(copy.getParkingLot());
    }
}
