/*
 * Hashes a string's bytes with SHA-512, SHA-256 or SHA-1 and returns the digest as uppercase
 * hexadecimal, two characters per byte.
 */
package io.userwise.userwise_sdk.internal.utils

import java.security.MessageDigest

object HashUtils {
    fun sha512(input: String) = hashString("SHA-512", input)
    fun sha256(input: String) = hashString("SHA-256", input)
    fun sha1(input: String) = hashString("SHA-1", input)

    private fun hashString(type: String, input: String): String {
        val HEX_CHARS = "0123456789ABCDEF"
        val bytes = MessageDigest
            .getInstance(type)
            .digest(input.toByteArray())
        val result = StringBuilder(bytes.size * 2)

        bytes.forEach {
            val i = it.toInt()
            // The mask fixes the sign extension of negative bytes; for example, -1 (0xFF) shifts
            // to -1, masks to 15 and appends F, then F.
            result.append(HEX_CHARS[i shr 4 and 0x0f])
            result.append(HEX_CHARS[i and 0x0f])
        }

        return result.toString()
    }
}
