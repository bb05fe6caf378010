package com.valnozo.nativeapp

/**
 * Decides how to proceed from the server's view of the official application: sign in again, retry,
 * review the existing official version, or continue with staging only.
 */
object OfficialApplicationGate {
    enum class Decision { SIGN_IN, RETRY, REVIEW_OFFICIAL, STAGING_ONLY }
    fun decide(
        httpStatus: Int,
        ok: Boolean,
        matchingCode: Boolean,
        officialExists: Boolean,
        officialStatus: String?,
        materialCount: Int,
        fileCount: Int,
        stagingBlocked: Boolean,
        revision: Int,
    ): Decision = when {
        // Authentication failures are checked first, so they never fall through to a retry.
        httpStatus == 401 || httpStatus == 403 -> Decision.SIGN_IN
        // Only exactly 200 continues. Negative counts or revision are treated as a malformed
        // reply.
        httpStatus != 200 || !ok || !matchingCode || revision < 0 || materialCount < 0 || fileCount < 0 -> Decision.RETRY
        // An existing official version needs review unless it is a draft with no materials and no
        // files.
        stagingBlocked ||
            (officialExists && !(officialStatus == "draft" && materialCount <= 0 && fileCount <= 0)) -> Decision.REVIEW_OFFICIAL
        // A status with no official version is inconsistent, so it retries.
        !officialExists && officialStatus != null -> Decision.RETRY
        else -> Decision.STAGING_ONLY
    }
}
