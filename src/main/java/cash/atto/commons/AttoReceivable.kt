/*
 * Names the receiver of a receivable; the key serializes as a plain string.
 */
package cash.atto.commons

import kotlinx.serialization.Serializable

@Serializable
data class AttoReceivable(
    val receiverPublicKey: AttoPublicKey,
)
