/*
 * Turns strings into a tagged Base64 form of their UTF-8 bytes and back.
 */
package com.valnozo.nativeapp

import java.util.Base64

object SecureLocal {
    private const val PREFIX = "enc1:"

    fun encode(raw: String): String = PREFIX + Base64.getEncoder().encodeToString(raw.toByteArray(Charsets.UTF_8))

    fun decode(stored: String): String {
        // Untagged input throws IllegalArgumentException before any Base64 decoding.
        require(stored.startsWith(PREFIX))
        return String(Base64.getDecoder().decode(stored.removePrefix(PREFIX)), Charsets.UTF_8)
    }
}
