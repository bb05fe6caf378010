package com.valnozo.nativeapp

import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Response safety rules. A session may be cleared only for explicit authentication/authorization
 * failures (401/403); other failures do not invalidate it.
 */
object NetworkSafetyRules {
    const val MAX_JSON_BYTES = 2 * 1024 * 1024

    fun readBounded(stream: InputStream?, limit: Int = MAX_JSON_BYTES): String {
        // A missing stream reads as an empty JSON object, not an error.
        if (stream == null) return "{}"
        require(limit in 1..MAX_JSON_BYTES) { "Invalid response limit" }
        // use closes the stream even when the size limit throws.
        return stream.use { input ->
            // Decode explicitly as UTF-8 instead of the platform default charset.
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read == 0) continue
                // Checked before writing, so a body of exactly limit bytes is accepted and one
                // byte more fails.
                if (output.size() + read > limit) error("服务器响应超过安全大小限制")
                output.write(buffer, 0, read)
            }
            output.toString("UTF-8")
        }
    }

    fun invalidatesSession(status: Int): Boolean = status == 401 || status == 403
    /**
     * Any generation mismatch discards the response, whether it is older or newer.
     */
    fun shouldDiscardResponse(requestGeneration: Long, currentGeneration: Long): Boolean =
        requestGeneration != currentGeneration
}
