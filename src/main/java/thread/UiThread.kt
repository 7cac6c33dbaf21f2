/*
 * A single process-wide instance, created lazily, queues runnables on the main looper. post
 * returns at once, even when called on the main thread.
 */
package thread

import android.os.Handler
import android.os.Looper

/** Hands results back to the main thread. */
class UiThread private constructor() {
    private val handler = Handler(Looper.getMainLooper())

    fun post(runnable: Runnable) {
        handler.post(runnable)
    }

    companion object {
        private val shared by lazy { UiThread() }

        fun getInstance() = shared
    }
}
