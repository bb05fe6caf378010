package com.valnozo.nativeapp

import java.security.MessageDigest

/** Field identities are built from validated material and field keys. */
object OfficialDraftRules {
    /**
     * Colons are excluded, so the "::" in fieldId always splits back into exactly two keys.
     */
    fun validKey(key: String): Boolean = Regex("[a-zA-Z0-9_-]{1,80}").matches(key)

    fun fieldId(material: String, field: String): String {
        require(validKey(material) && validKey(field))
        // For example, material "passport" and field "number" give "passport::number".
        return "$material::$field"
    }

    /**
     * Always 64 lowercase hex characters. Kotlin's toByteArray defaults to UTF-8.
     */
    fun fingerprint(schema: String): String =
        MessageDigest.getInstance("SHA-256").digest(schema.toByteArray()).joinToString("") { "%02x".format(it) }

    /** Auto-submit requires a confirmed session, a confirmed form version and a server acknowledgement. */
    fun canAutoSubmit(hasConfirmedSession: Boolean, hasConfirmedFormVersion: Boolean, serverAcknowledged: Boolean): Boolean =
        hasConfirmedSession && hasConfirmedFormVersion && serverAcknowledged
}
