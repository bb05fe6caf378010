package com.valnozo.nativeapp

import java.security.MessageDigest

object MobileDraftSyncRules {
    enum class Outcome { SAVED, ALREADY_SAVED, CONFLICT, SIGN_IN, FAILED }

    /** 返回 UTF-8 内容的小写十六进制 SHA-256。 */
    fun contentHash(json: String): String =
        MessageDigest.getInstance("SHA-256").digest(json.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * Lowercase only, so an uppercase UUID fails. The version digit must be 1-8 and the variant
     * digit 8, 9, a or b.
     */
    fun isValidUuid(id: String): Boolean = Regex("^[a-f0-9]{8}-[a-f0-9]{4}-[1-8][a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}$").matches(id)

    /**
     * The newline separates service from payload, so service "a" with payload "{}" hashes the text
     * "a\n{}".
     */
    fun requestHash(service: String, payloadJson: String): String =
        contentHash(service + "\n" + payloadJson)

    /**
     * Every field of a server receipt is mandatory: the returned request id and hash must equal the
     * expected ones, and the revision must be positive.
     */
    fun receiptMatches(
        expectedRequestId: String,
        expectedHash: String,
        returnedRequestId: String,
        returnedHash: String,
        revision: Int,
    ): Boolean = isValidUuid(expectedRequestId) && expectedRequestId == returnedRequestId &&
        expectedHash.matches(Regex("^[a-f0-9]{64}$")) && expectedHash == returnedHash && revision > 0

    /** A receipt acknowledges the local draft only when the sent hash and request id match the pending ones. */
    fun canAcknowledgeLocalDraft(
        sentHash: String,
        currentHash: String,
        sentRequestId: String,
        pendingRequestId: String,
        pendingHash: String,
    ): Boolean = sentHash.matches(Regex("^[a-f0-9]{64}$")) && sentHash == currentHash &&
        isValidUuid(sentRequestId) && sentRequestId == pendingRequestId && pendingHash == sentHash

    /**
     * Order matters: 401/403 win over everything, and 409 wins over any body flags. A 2xx response
     * with ok false is FAILED.
     */
    fun classify(status: Int, ok: Boolean, already: Boolean): Outcome = when {
        status == 401 || status == 403 -> Outcome.SIGN_IN
        status == 409 -> Outcome.CONFLICT
        // Checked before SAVED because both need a 2xx status and ok.
        status in 200..299 && ok && already -> Outcome.ALREADY_SAVED
        status in 200..299 && ok -> Outcome.SAVED
        else -> Outcome.FAILED
    }

    /**
     * A positive revision is required, so revision 0 never marks a draft as synced.
     */
    fun canMarkSynced(outcome: Outcome, receipt: String?, revision: Int): Boolean =
        (outcome == Outcome.SAVED || outcome == Outcome.ALREADY_SAVED) && !receipt.isNullOrBlank() && revision > 0

    /** A receipt may act only when its revision is exactly the current local revision. */
    fun isCurrentReceipt(receiptRevision: Int, currentRevision: Int): Boolean =
        receiptRevision > 0 && receiptRevision == currentRevision
}
