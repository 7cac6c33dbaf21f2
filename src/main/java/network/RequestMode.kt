package network

/** How an HttpRequest answers: HYBRID asks the network first and falls back to its last answer. */
enum class RequestMode {
    HYBRID
}
