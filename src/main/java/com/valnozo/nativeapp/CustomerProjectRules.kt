package com.valnozo.nativeapp

internal object CustomerProjectRules {
    /**
     * Out-of-range input is clamped, so -5 becomes 0 and 140 becomes 100.
     */
    fun progress(raw: Int) = raw.coerceIn(0, 100)

    /**
     * The text is trimmed before the fallback, so a whitespace-only title gets the placeholder.
     */
    fun title(raw: String) =
        raw.trim().ifEmpty { "未命名项目" }.take(120)

    fun nextStep(raw: String) =
        raw.trim().ifEmpty { "请等待 Acme 更新办理步骤" }.take(500)

    fun status(raw: String) =
        raw.trim().ifEmpty { "进度待更新" }.take(80)

    /** A response is shown only if its role and generation still match the current ones. */
    fun mayShowResponse(
        requestRole: String?,
        requestGeneration: Long,
        actualRole: String?,
        actualGeneration: Long
    ) = requestRole != null && requestRole == actualRole &&
        requestGeneration == actualGeneration

    fun canWriteFromDashboard() = false
}
