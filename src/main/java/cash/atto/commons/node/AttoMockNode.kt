/*
 * Runs a local HTTP server that streams receivables to clients as newline-delimited JSON. The GET
 * route takes one key from the path, and the POST route takes a JSON array of keys from the body.
 * Each request builds a fresh handler with this node, so every open stream is tied to the same
 * shared receivableFlow. The server is built at construction but only listens after start, and
 * close stops it.
 */
package cash.atto.commons.node

import cash.atto.commons.AttoPublicKey
import cash.atto.commons.AttoReceivable

import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.http.ContentType
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.serialization.json.Json

class AttoMockNode(
    port: Int,
) : AutoCloseable {
    /**
     * Has no replay or buffer, so emit suspends until every current subscriber takes the value,
     * and values emitted with no subscriber are lost.
     */
    val receivableFlow = MutableSharedFlow<AttoReceivable>()
    internal val logger = KotlinLogging.logger {}

    private val server =
        embeddedServer(CIO, port) {
            routing {
                get("/accounts/{publicKey}/receivables/stream") {
                    ReceivableRoute(this@AttoMockNode)(this)
                }
                // The body must be a JSON array of key strings. parse upper-cases each key and
                // toSet drops duplicates, so the same key written in both cases counts once.
                post("/accounts/receivables/stream") {
                    // Parsed before responding, so a malformed key fails the request.
                    val publicKeys =
                        Json.decodeFromString<List<String>>(call.receiveText())
                            .map(AttoPublicKey::parse)
                            .toSet()
                    call.respondBytesWriter(ContentType.parse("application/x-ndjson")) {
                        ReceivableStreamWriter(this@AttoMockNode, publicKeys)(this)
                    }
                }
            }
        }

    fun start() {
        server.start()
    }

    override fun close() {
        server.stop()
    }
}
