// Stand-in for the Bluetooth beacon SDK of the panic button, which no registry serves (a device
// library): the scanner. A scan reports the beacons put in range on g_2 whose signal is strong enough.
package tb;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class h_2 {
    /** Hears of the scan's results and failures. */
    public interface c_2 {
        void e(g_2[] beacons);

        void b(int state);

        void a(int error);
    }

    public c_2 a;
    private final Context context;
    private final BluetoothAdapter adapter;
    private int minRssi = -100;
    private int scanMode;
    private boolean scanning;

    private h_2(Context context, BluetoothAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
    }

    /** The scanner, or null on a device without Bluetooth. */
    public static h_2 l(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter == null ? null : new h_2(context, adapter);
    }

    /** Beacons weaker than this signal (dBm) are not reported. */
    public void j(int rssi) {
        minRssi = rssi;
    }

    /** The scan mode: kept, as this stand-in scans alike in every mode. */
    public void k(int mode) {
        scanMode = mode;
    }

    /** Starts scanning: 0 started, 1 Bluetooth is off, 2 Bluetooth is turning on or off. */
    public int m() {
        int state = adapter.getState();
        if (state == BluetoothAdapter.STATE_OFF) return 1;
        if (state != BluetoothAdapter.STATE_ON) return 2;
        scanning = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            List<g_2> found = new ArrayList<>();
            for (Map.Entry<String, g_2.Info> beacon : g_2.inRange.entrySet()) {
                if (beacon.getValue().rssi >= minRssi) {
                    g_2 handle = new g_2(beacon.getKey(), context);
                    handle.x(adapter.getRemoteDevice(beacon.getKey()), this);
                    found.add(handle);
                }
            }
            if (scanning && a != null && !found.isEmpty()) a.e(found.toArray(new g_2[0]));
        });
        return 0;
    }

    /** Stops scanning. */
    public void n() {
        scanning = false;
    }

    /** Stops scanning and lets go of the listener. */
    public void d() {
        n();
        a = null;
    }
}
