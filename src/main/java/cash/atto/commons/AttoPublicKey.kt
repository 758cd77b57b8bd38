/*
 * Wraps a public key as a 64-digit hex string that can only be built through parse, which checks
 * the format first.
 */
package cash.atto.commons

import kotlinx.serialization.Serializable

// Kept upper-case, so keys written in either case are equal and print alike.
@Serializable
@JvmInline
value class AttoPublicKey private constructor(
    private val hex: String,
) {
    override fun toString() = hex

    companion object {
        fun parse(value: String): AttoPublicKey {
            // Exactly 64 hex digits of either case pass; anything else throws
            // IllegalArgumentException.
            require(value.matches(Regex("[0-9a-fA-F]{64}"))) { "Public key must be 64 hex digits: $value" }
            return AttoPublicKey(value.uppercase())
        }
    }
}
