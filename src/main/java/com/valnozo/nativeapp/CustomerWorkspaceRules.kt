package com.valnozo.nativeapp

internal object CustomerWorkspaceRules {
    fun safeTitle(raw: String) =
        raw.trim().ifEmpty { "未命名记录" }.take(120)

    fun safeNote(raw: String) =
        raw.trim().ifEmpty { "暂无详细说明，请与 Acme 联系" }.take(650)

    fun safeState(raw: String) =
        raw.trim().ifEmpty { "待更新" }.take(80)

    /** Picks the customer-facing guidance text from the status and missing-material flag. */
    fun nextAction(status: String, hasMissingMaterial: Boolean): String {
        // A missing-material flag takes priority over any status text.
        if (hasMissingMaterial) {
            return "查看补充资料要求，确认后再上传；离线可先准备文件。"
        }
        // Lowercasing affects only the English keywords; the Chinese checks read the raw status.
        val normalised = status.lowercase()
        if (normalised.contains("draft") || status.contains("草稿")) {
            return "继续检查申请草稿；正式提交需联网并等待服务器回执。"
        }
        // The checks run in order, so a status that mentions both draft and pending gets the draft
        // guidance.
        if (normalised.contains("pending") || status.contains("待")) {
            return "请查看最新办理进度和管理员消息。"
        }
        if (normalised.contains("completed") || status.contains("完成")) {
            return "查看已归档的资料及相关凭证。"
        }
        return "查看详情，如需补充材料请通过消息中心联系 Acme。"
    }

    /** Sensitive content is shown only when both roles are the customer role and the generation is unchanged. */
    fun canShowSensitive(
        requestRole: String?,
        requestGeneration: Long,
        actualRole: String?,
        actualGeneration: Long
    ) = requestRole == "客户" &&
        actualRole == "客户" &&
        requestGeneration == actualGeneration

    /**
     * Negative counts become 0 and large ones stop at 10,000.
     */
    fun sanitizeCount(count: Int) = count.coerceIn(0, 10_000)

    fun canMarkAsSubmittedFromReadOnly() = false
}
