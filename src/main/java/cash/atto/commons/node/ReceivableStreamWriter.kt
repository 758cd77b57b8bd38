/*
 * Writes each receivable from the node's shared flow whose receiver is in a given set of public
 * keys to a caller-supplied channel, one JSON object per line, logging start, stop and each
 * emission. It catches nothing, so write failures reach the caller.
 */
package cash.atto.commons.node

import cash.atto.commons.AttoPublicKey
import cash.atto.commons.AttoReceivable

import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeStringUtf8

import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.serialization.json.Json

internal class ReceivableStreamWriter(
    private val node: AttoMockNode,
    private val publicKeys: Set<AttoPublicKey>,
) {
    suspend operator fun invoke(channel: ByteWriteChannel) {
        node.receivableFlow
            .onStart {
                node.logger.info { "ReceivableFlow(publicKeys=$publicKeys) started" }
            }.onCompletion {
                node.logger.info { "ReceivableFlow(publicKeys=$publicKeys) stopped" }
            }.filter {
                // With an empty set nothing is written, yet collection continues until the flow
                // ends.
                it.receiverPublicKey in publicKeys
            }.collect { receivable ->
                val ndjsonLine = Json.encodeToString(AttoReceivable.serializer(), receivable) + "\n"

                channel.writeStringUtf8(ndjsonLine)
                channel.flush()

                node.logger.info { "Emitted $receivable" }
            }
    }
}
