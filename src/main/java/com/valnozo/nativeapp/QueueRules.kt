/*
 * Whitelists transitions between queue states and enforces them with a receipt requirement for
 * confirmation; server_confirmed has no outgoing transitions.
 */
package com.valnozo.nativeapp

/** Pure guard rules that can be tested without Android dependencies. */
object QueueRules {
    fun mayTransition(from: String, to: String): Boolean = when (from) {
        "local_queued" -> to == "sending"
        "sending" -> to in setOf("server_confirmed", "failed", "needs_review")
        "failed" -> to == "sending"
        "needs_review" -> to == "local_queued"
        else -> false
    }

    /**
     * Throws IllegalArgumentException for a disallowed pair, and entering server_confirmed also
     * needs a non-blank receipt, so null or whitespace fails.
     */
    fun requireTransition(from: String, to: String, receipt: String?) {
        require(mayTransition(from, to)) { "Illegal transition: $from -> $to" }
        if (to == "server_confirmed") require(!receipt.isNullOrBlank()) { "Server receipt required" }
    }
}
