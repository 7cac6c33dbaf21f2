package network

/**
 * How an HttpRequest answers: HYBRID asks the network first and falls back to its last answer;
 * NETWORK only asks the network and keeps nothing (for reports, whose URLs never repeat).
 */
enum class RequestMode {
    HYBRID, NETWORK
}
