/*
 * Classifies a backend draft response against the expected service code. It validates the envelope
 * first, then the draft's status and contents. No status allows an automatic overwrite of local
 * content.
 */
package com.valnozo.nativeapp

import org.json.JSONArray
import org.json.JSONObject

/** Pure rules for comparing a backend draft with local memory. */
object RemoteDraftReview {
    enum class Status {
        NO_SERVER_DRAFT,
        MATCHING_EMPTY_DRAFT,
        REVIEW_REQUIRED,
        INVALID_RESPONSE,
    }

    fun classify(response: JSONObject, serviceCode: String): Status {
        // A missing "ok" key reads as false, so it counts as invalid.
        if (!response.optBoolean("ok")) return Status.INVALID_RESPONSE
        val service = response.optJSONObject("service") ?: return Status.INVALID_RESPONSE
        if (service.optString("code") != serviceCode) return Status.INVALID_RESPONSE
        // An absent application means no draft, but one that is present with a missing or
        // non-positive id is invalid.
        val application = response.optJSONObject("application") ?: return Status.NO_SERVER_DRAFT
        if (application.optInt("id", 0) <= 0) return Status.INVALID_RESPONSE
        // Any status other than draft needs review, whatever data it holds.
        if (application.optString("status") != "draft") return Status.REVIEW_REQUIRED
        // A missing key and an empty object or array both count as no content.
        val hasMaterialData = response.optJSONObject("materialData")?.length()?.let { it > 0 } ?: false
        val hasFiles = response.optJSONArray("files")?.length()?.let { it > 0 } ?: false
        return if (hasMaterialData || hasFiles) Status.REVIEW_REQUIRED else Status.MATCHING_EMPTY_DRAFT
    }

    /** A remote draft never replaces local content automatically. */
    fun mayAutomaticallyOverwrite(status: Status): Boolean = false
}
