package com.valnozo.nativeapp

import java.util.Locale

/** Pure presentation rules shared by the partner workspace screens. */
object PartnerWorkspaceRules {
    fun safeLabel(value: String): String =
        value.replace(Regex(""), " ").trim().take(100).ifBlank { "" }

    fun safeText(value: String, limit: Int = 180): String =
        value.replace(Regex(""), " ").trim().take(limit.coerceIn(1, 1000)).ifBlank { "" }

    fun status(value: String): String = when (value.lowercase(Locale.ROOT).trim()) {
        "pending_review", "pending" -> ""
        "active", "approved" -> ""
        "rejected", "declined" -> ""
        "new" -> ""
        "contacted" -> ""
        "converted" -> ""
        "issued" -> ""
        "completed", "paid" -> ""
        "reversed" -> ""
        "payable" -> ""
        else -> if (value.isBlank()) "" else safeLabel(value)
    }

    fun nextStep(value: String): String = when (value.lowercase(Locale.ROOT).trim()) {
        "pending_review", "pending", "new" -> "等待 Seaward 核对，必要时补充推荐信息"
        "rejected", "declined" -> "查看审核说明，并与管理员沟通"
        "contacted" -> "等待客户进一步沟通或查看最新进度"
        "converted" -> ""
        "completed", "paid" -> "查看历史记录和正式结算单"
        else -> "查看官网最新状态；如有疑问联系管理员"
    }
}
