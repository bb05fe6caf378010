/*
 * Builds offline queue items as JSON objects and advances their status, with QueueRules checking
 * each transition. next edits a copy, so the item passed in stays unchanged.
 */
package com.valnozo.nativeapp

import org.json.JSONObject

object OfflineQueue {
    const val LOCAL = "local_queued"
    const val SENDING = "sending"
    const val SENT = "server_confirmed"
    const val FAILED = "failed"
    const val CONFLICT = "needs_review"

    fun newItem(id: String, kind: String, payload: String): JSONObject {
        // A blank id, or a kind other than message, application or file, throws
        // IllegalArgumentException.
        require(id.isNotBlank() && kind in setOf("message", "application", "file"))
        return JSONObject()
            .put("id", id).put("kind", kind).put("payload", payload)
            .put("status", LOCAL).put("attempts", 0)
            .put("createdAt", System.currentTimeMillis())
    }
    fun mayTransition(from: String, to: String): Boolean {
        return QueueRules.mayTransition(from, to)
    }
    fun next(item: JSONObject, to: String, serverReceipt: String? = null): JSONObject {
        QueueRules.requireTransition(item.getString("status"), to, serverReceipt)
        val updated = JSONObject(item.toString()).put("status", to)
        // attempts counts entries into SENDING. A missing value reads as 0, so the first send sets
        // it to 1.
        if (to == SENDING) updated.put("attempts", item.optInt("attempts") + 1)
        if (to == SENT) updated.put("serverReceipt", serverReceipt)
        return updated
    }
}
