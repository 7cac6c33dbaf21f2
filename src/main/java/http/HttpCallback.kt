package http

/**
 * Receives the result of an HttpRequest on the main thread: the body on success, the body or the
 * error's message on failure.
 */
interface HttpCallback {
    fun onResponse(success: Boolean, response: String)
}
