/*
 * Cleans attachment display names and checks stored file names and sizes against fixed limits.
 */
package com.valnozo.nativeapp

internal object AttachmentRules {
    const val MAX_BYTES = 10 * 1024 * 1024

    fun displayName(name: String) =
        name.replace(Regex("[\\u0000-\\u001F\\u007F]"), " ")
            .take(120)
            .ifBlank { "测试附件" }

    fun safeLocalName(name: String) =
        name.matches(Regex("(?:[a-f0-9]{32}_)?[a-f0-9-]{36}\\.bin"))

    /**
     * Empty files fail; exactly 10 MiB passes.
     */
    fun accepted(size: Long) = size in 1..MAX_BYTES
}
