package logging

import android.util.Log

/** Writes the app's log lines and events to the system log. */
class AppLogger {
    fun log(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun logEvent(name: String, p1: String, p2: String, p3: String, p4: String, p5: String) {
        Log.i("AppEvent", listOf(name, p1, p2, p3, p4, p5).joinToString(" | "))
    }
}
