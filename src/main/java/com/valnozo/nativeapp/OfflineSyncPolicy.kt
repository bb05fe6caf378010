/*
 * Chooses one next step for a pending offline write from a snapshot of its state, testing
 * conditions in a fixed priority order so the first match decides. A blank pending id ends
 * evaluation at once; after it come the network, authentication, conflict, transient-status and
 * remote-version checks, and only then a staged retry. The receipt check needs non-empty, equal
 * ids and hashes, and automatic transmission is refused for every kind.
 */
package com.valnozo.nativeapp

/** Deterministic rules for the offline synchronization state machine. */
object OfflineSyncPolicy {
    enum class Action { CHECK_RECEIPT, RECHECK_VERSION, AUTHENTICATE, REVIEW_CONFLICT, RETRY_SAFE_STAGING, WAIT_FOR_NETWORK, NO_ACTION }

    data class Snapshot(
        val hasNetwork: Boolean,
        val authenticatedCustomer: Boolean,
        val pendingRequestId: String,
        val sentContentHash: String,
        val localContentHash: String,
        val lastHttpStatus: Int,
        val explicitlyAuthorizedStagingSave: Boolean,
        val verifiedNoRemoteConflict: Boolean,
    )

    fun next(snapshot: Snapshot): Action {
        if (snapshot.pendingRequestId.isBlank()) return Action.NO_ACTION
        if (!snapshot.hasNetwork) return Action.WAIT_FOR_NETWORK
        if (!snapshot.authenticatedCustomer || snapshot.lastHttpStatus == 401 || snapshot.lastHttpStatus == 403) {
            return Action.AUTHENTICATE
        }
        /**
         * Local edits made after sending outrank any server status, so a changed hash goes to
         * review even if the server answered 200.
         */
        if (snapshot.sentContentHash != snapshot.localContentHash) return Action.REVIEW_CONFLICT
        if (snapshot.lastHttpStatus == 409 || snapshot.lastHttpStatus == 412) return Action.REVIEW_CONFLICT
        /**
         * A status of zero or below, meaning no usable response, is treated like a timeout, rate
         * limit or server error: confirm the receipt first.
         */
        if (snapshot.lastHttpStatus <= 0 || snapshot.lastHttpStatus in setOf(408, 429, 500, 502, 503, 504)) {
            return Action.CHECK_RECEIPT
        }
        if (!snapshot.verifiedNoRemoteConflict) return Action.RECHECK_VERSION
        /**
         * A staged retry needs both explicit authorization and a 2xx status; for example, status
         * 201 with authorization gives RETRY_SAFE_STAGING, while 404 gives NO_ACTION.
         */
        return if (snapshot.explicitlyAuthorizedStagingSave && snapshot.lastHttpStatus in 200..299) {
            Action.RETRY_SAFE_STAGING
        } else Action.NO_ACTION
    }

    /**
     * A verified acknowledgement is valid only when the request id and the
     * content hash are non-empty and match the local values.
     */
    fun verifiedReceiptMatchesLocal(
        sentHash: String,
        localHash: String,
        requestId: String,
        pendingId: String,
    ): Boolean =
        sentHash.isNotEmpty() && sentHash == localHash &&
            requestId.isNotEmpty() && requestId == pendingId

    /** No background path may silently replay or merge pending writes. */
    fun mayAutoTransmit(@Suppress("UNUSED_PARAMETER") kind: String): Boolean = false
}
