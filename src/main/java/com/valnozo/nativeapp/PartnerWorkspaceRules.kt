/*
 * Sanitizes free text and maps backend status codes to display labels and next-step guidance,
 * matching codes case-insensitively after trimming.
 */
package com.valnozo.nativeapp

import java.util.Locale

/** Pure presentation rules shared by the partner workspace screens. */
object PartnerWorkspaceRules {
    /**
     * ASCII control characters become spaces before trimming, and the result is cut to 100
     * characters.
     */
    fun safeLabel(value: String): String =
        value.replace(Regex("[\\u0000-\\u001F\\u007F]"), " ").trim().take(100).ifBlank { "" }

    /**
     * The limit is clamped to 1..1000, so a limit of 0 keeps one character and 5000 keeps 1000.
     */
    fun safeText(value: String, limit: Int = 180): String =
        value.replace(Regex("[\\u0000-\\u001F\\u007F]"), " ").trim().take(limit.coerceIn(1, 1000)).ifBlank { "" }

    /**
     * Unknown non-blank codes are shown as their sanitized original text rather than the
     * lowercased form, and blank input gives an empty label.
     */
    fun status(value: String): String = when (value.lowercase(Locale.ROOT).trim()) {
        "pending_review", "pending" -> "待审核"
        "active", "approved" -> "已通过"
        "rejected", "declined" -> "未通过"
        "new" -> "新推荐"
        "contacted" -> "已联系"
        "converted" -> "已转化"
        "issued" -> "已开具"
        "completed", "paid" -> "已结算"
        "reversed" -> "已冲销"
        "payable" -> "待结算"
        else -> if (value.isBlank()) "" else safeLabel(value)
    }

    /**
     * Any unlisted code, including a blank one, falls back to generic guidance.
     */
    fun nextStep(value: String): String = when (value.lowercase(Locale.ROOT).trim()) {
        "pending_review", "pending", "new" -> "等待 Seaward 核对，必要时补充推荐信息"
        "rejected", "declined" -> "查看审核说明，并与管理员沟通"
        "contacted" -> "等待客户进一步沟通或查看最新进度"
        "converted" -> "客户已转化，查看后续办理和结算进度"
        "completed", "paid" -> "查看历史记录和正式结算单"
        else -> "查看官网最新状态；如有疑问联系管理员"
    }
}
