// Stand-in for the Bluetooth beacon SDK of the panic button, which no registry serves (a device
// library): a beacon handle. Beacons "in range" are put in a registry by MAC (putInRange); only
// those connect, with Bluetooth on, and press() delivers a button press to the subscribed listener.
package tb;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import vb.t_2;

public class g_2 {
    /** Hears of the connection's state. */
    public interface g_3 {
        void c(g_2 beacon, d_2 state, int reason);
    }

    /** Hears of the subscribed trigger's events (button presses). */
    public interface e_2 {
        void d(g_2 beacon, int triggerType, byte[] data);
    }

    /** Answers a request: whether it succeeded, and why not. */
    public interface ResultCallback {
        void a(boolean ok, Exception error);
    }

    /** What a beacon in range advertises. */
    public static final class Info {
        final int rssi;
        final String model;

        Info(int rssi, String model) {
            this.rssi = rssi;
            this.model = model;
        }

        public String f() {
            return model;
        }
    }

    static final Map<String, Info> inRange = new LinkedHashMap<>();
    private static final Map<String, g_2> subscribed = new HashMap<>();

    private final String mac;
    private final Context context;
    private BluetoothDevice device;
    private boolean connected;
    private t_2 trigger;
    private e_2 listener;

    public g_2(String mac, Context context) {
        this.mac = mac;
        this.context = context;
    }

    /** Puts a beacon in range of this device, with its signal strength (dBm) and model. */
    public static void putInRange(String mac, int rssi, String model) {
        inRange.put(mac, new Info(rssi, model));
    }

    /** Takes every beacon out of range. */
    public static void clearRange() {
        inRange.clear();
        subscribed.clear();
    }

    /** The beacon's button is pressed: its subscribed listener hears of it. */
    public static void press(String mac) {
        g_2 beacon = subscribed.get(mac);
        if (beacon != null && beacon.connected) beacon.listener.d(beacon, beacon.trigger.type, new byte[0]);
    }

    /** Binds the handle to the beacon's Bluetooth device. */
    public void x(BluetoothDevice device, h_2 scanner) {
        this.device = device;
    }

    /** Connects and authenticates; a beacon out of range, or Bluetooth off, fails after the timeout. */
    public void G(String password, int timeoutMs, g_3 stateListener) {
        Handler main = new Handler(Looper.getMainLooper());
        boolean on = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().isEnabled();
        if (device != null && on && inRange.containsKey(device.getAddress())) {
            main.post(() -> {
                connected = true;
                stateListener.c(this, d_2.Connected, 0);
            });
        } else {
            main.postDelayed(() -> stateListener.c(this, d_2.Disconnected, 0), timeoutMs);
        }
    }

    /** Whether the handle is connected. */
    public boolean U() {
        return connected;
    }

    /** Sets the button's trigger. */
    public void X(t_2 trigger, ResultCallback callback) {
        if (connected) this.trigger = trigger;
        callback.a(connected, connected ? null : new IllegalStateException("not connected"));
    }

    /** Subscribes the listener to the events of the trigger set by X (the only one here: type is not read). */
    public void g0(Integer type, e_2 listener, ResultCallback callback) {
        boolean ok = connected && trigger != null;
        if (ok) {
            this.listener = listener;
            subscribed.put(mac, this);
        }
        callback.a(ok, ok ? null : new IllegalStateException("no trigger set"));
    }

    /** What the connected beacon advertises, or null. */
    public Info M() {
        return connected ? inRange.get(mac) : null;
    }

    /** The beacon's unique id: its MAC. */
    public String N() {
        return mac;
    }

    /** Disconnects. */
    public void Z() {
        connected = false;
    }

    /** Disconnects and lets go of the subscription. */
    public void J() {
        Z();
        subscribed.remove(mac, this);
    }
}
