/*
 * Streams to one HTTP client, as newline-delimited JSON, each receivable from the node's shared
 * flow whose receiver matches the publicKey path parameter. The response stays open while the flow
 * is collected, and start, stop, each emission and any failure are logged.
 */
package cash.atto.commons.node

import cash.atto.commons.AttoPublicKey
import cash.atto.commons.AttoReceivable

import io.ktor.http.ContentType
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.writeStringUtf8

import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.serialization.json.Json

internal class ReceivableRoute(
    private val node: AttoMockNode,
) {
    suspend operator fun invoke(context: RoutingContext) {
        // A missing parameter or unparsable key throws here, before the try, so it is not logged
        // by this route.
        val publicKey =
            context.call.parameters["publicKey"]!!
                .let(AttoPublicKey::parse)

        try {
            // Streams the receivables of this key as newline-delimited JSON
            context.call.respondBytesWriter(
                contentType = ContentType.parse("application/x-ndjson"),
            ) {
                node.receivableFlow
                    .onStart {
                        node.logger.info { "ReceivableFlow(publicKey=$publicKey) started" }
                    }.onCompletion {
                        node.logger.info { "ReceivableFlow(publicKey=$publicKey) stopped" }
                    }.filter {
                        it.receiverPublicKey == publicKey
                    }.collect { receivable ->
                        val ndjson = Json.encodeToString(AttoReceivable.serializer(), receivable) + "\n"

                        writeStringUtf8(ndjson)
                        // Flushing after each line sends every receivable to the client at once
                        // instead of when the buffer fills.
                        flush()

                        node.logger.info { "Emitted $receivable" }
                    }
            }
        } catch (e: Exception) {
            // Any exception raised while streaming is logged and not rethrown, which ends the
            // response.
            node.logger.error(e) { "ReceivableFlow(publicKey=$publicKey) failed" }
        }
    }
}
