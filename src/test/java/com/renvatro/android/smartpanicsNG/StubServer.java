/*
 * Starts a Python stub HTTP server as a child process on a port the OS reports free, then writes
 * the app's shared preferences so its server address, port and identity fields point at that
 * server. Tests call url() to query the stub directly and close() to stop it. The static pumpUntil
 * lets the paused Robolectric main looper and real background threads both make progress.
 */
package com.renvatro.android.smartpanicsNG;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Runs stubs/server.py on a free port and points the app's settings at it. */
public class StubServer implements AutoCloseable {
    public final int port;
    private Process process;

    public StubServer() throws Exception {
        // Port 0 makes the OS pick a free port. The socket is closed when this block ends so the
        // Python process can bind the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The server is started before the preferences are written, so a failed start throws
        // before any settings change.
        start();
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(RenvaTroApplication.PREFS, Context.MODE_PRIVATE).edit()
                .putString("server_base_url", "http://localhost").putInt("server_port", port)
                .putString("imei", "356938035643809").putString("token", "a91f3c7e")
                .putString("nombre", "Laura Gomez").putInt("grupo_id", 7).putInt("cuenta_id", 1201)
                .commit();
    }

    public void start() throws Exception {
        process = new ProcessBuilder("python3", "stubs/server.py", String.valueOf(port))
                .redirectErrorStream(true).start();
        // readLine blocks until the child writes its first line, with stderr merged in, so the
        // constructor waits for that output before any test request.
        new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
    }

    public String url(String path) {
        return "http://localhost:" + port + path;
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        // waitFor blocks until the process has exited, so the port is released before the next
        // test builds a new server.
        process.waitFor();
    }

    /** Runs the paused main looper, advancing its clock, until done holds (5 s at most). */
    public static void pumpUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 passes. Each pass moves looper time forward 10 ms and also sleeps 10 ms of
        // real time, because HTTP replies and other worker-thread results need the wall clock, not
        // the looper clock.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // This assert is reached only when done holds or all 500 passes are used up, so it fails
        // only on a timeout.
        assertTrue("timed out", done.getAsBoolean());
    }
}
