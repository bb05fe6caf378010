/*
 * Pure predicates that gate message drafts. canQueue joins the role, code and title check with the
 * text check. Project binding needs the role, a valid id and a session-verified flag. Delivery is
 * marked only with server confirmation and a non-blank message id. Nothing is stored, so calls may
 * come in any order.
 */
package com.valnozo.nativeapp

import org.json.JSONObject

/**
 * Message-draft rules: only a customer may queue a draft, and delivery is marked only with a
 * server-confirmed message id.
 */
object MessageDraftRules {
    const val MAX_LENGTH = 5_000
    /**
     * The whole code must match: a letter, then up to 31 letters, digits, underscores or hyphens,
     * so 1 to 32 characters.
     */
    private val serviceCode = Regex("[A-Za-z][A-Za-z0-9_-]{0,31}")

    fun validContext(role: String?, code: String, title: String): Boolean =
        role == "客户" && serviceCode.matches(code) && title.isNotBlank() && title.length <= 160

    /**
     * Whitespace-only text fails through trim, but the limit counts the untrimmed length.
     */
    fun validText(text: String): Boolean = text.trim().isNotEmpty() && text.length <= MAX_LENGTH

    fun canQueue(role: String?, code: String, title: String, text: String): Boolean =
        validContext(role, code, title) && validText(text)

    fun hasImmutableTarget(existingCode: String, newCode: String): Boolean =
        existingCode.isNotBlank() && existingCode == newCode

    /**
     * A positive decimal of 1 to 18 digits with no leading zero, so "0" and "007" fail.
     */
    fun validProjectId(id: String): Boolean = Regex("[1-9][0-9]{0,17}").matches(id)
    fun canBindProject(role: String?, id: String, verifiedFromSession: Boolean): Boolean =
        role == "客户" && validProjectId(id) && verifiedFromSession
    fun sameProject(existingId: String, candidateId: String): Boolean =
        validProjectId(existingId) && existingId == candidateId

    fun canMarkDelivered(confirmedByServer: Boolean, serverMessageId: String?): Boolean =
        confirmedByServer && !serverMessageId.isNullOrBlank()

    fun hasSameDraftTarget(before: JSONObject, after: JSONObject): Boolean =
        before.optString("id") == after.optString("id") &&
            before.optString("projectId") == after.optString("projectId") &&
            before.optString("serviceId") == after.optString("serviceId") &&
            before.optString("serverConversationId") == after.optString("serverConversationId")

    /**
     * An empty status counts as editable.
     */
    fun canEditStatus(status: String): Boolean = status in setOf("draft", "waiting", "pending", "")

    /** Delivery requires both a bound server conversation and authorization. */
    fun deliveryAllowed(isBoundToServerConversation: Boolean, isAuthorized: Boolean): Boolean =
        isBoundToServerConversation && isAuthorized
}
