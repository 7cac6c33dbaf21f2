package app.net

import http.HttpCallback

/**
 * Discards every result, success or failure; constructible only within this module.
 */
class ResponseHandler internal constructor() : HttpCallback {

    // The response is deliberately ignored.
    override fun onResponse(
            success: Boolean,
            response: String) {
    }
}
