/*
 * Validates service codes and material keys, and decides when a form schema may be cached locally
 * or must be reviewed against the server.
 */
package com.valnozo.nativeapp

internal object FormSyncRules {
    fun validServiceCode(code: String) =
        code.matches(Regex("[A-Z][A-Z0-9_-]{1,19}"))

    fun validMaterialKey(key: String) =
        key.matches(Regex("[a-zA-Z0-9_-]{1,80}"))

    fun canCacheSchema(
        code: String,
        materials: Int,
        uniqueKeys: Int,
        hasPersonalFields: Boolean
    ) = validServiceCode(code) &&
            materials in 1..100 &&
            materials == uniqueKeys &&
            !hasPersonalFields

    /**
     * A blank version on either side counts as changed.
     */
    fun needsReview(cachedVersion: String, serverVersion: String) =
        cachedVersion.isBlank() || serverVersion.isBlank() || cachedVersion != serverVersion
}
