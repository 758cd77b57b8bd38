/*
 * Tests the mock node end to end over real HTTP. Each test starts a node on a free port and opens
 * a stream with HttpURLConnection. It then emits receivables for a mix of keys into the shared
 * flow and checks that only lines for the requested keys arrive, in emit order. Malformed keys
 * must give a server error.
 */
package cash.atto.commons.node

import cash.atto.commons.AttoPublicKey
import cash.atto.commons.AttoReceivable

import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class AttoMockNodeTest {
    /**
     * Binds port 0 so the system picks a free port, then closes the socket and hands the number to
     * the node.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val node = AttoMockNode(port).apply { start() }
    private val a = "aa".repeat(32)
    private val b = "BB".repeat(32)
    private val c = "cc".repeat(32)

    @AfterTest
    fun close() = node.close()

    // A body turns the request into a POST.
    private fun open(path: String, body: String? = null) =
        (URL("http://127.0.0.1:$port/accounts/$path").openConnection() as HttpURLConnection).apply {
            body?.let {
                doOutput = true
                outputStream.write(it.toByteArray())
            }
        }

    // Emits only once the stream has subscribed, as the flow drops what nobody collects.
    private fun read(connection: HttpURLConnection, count: Int, vararg emitted: String) =
        runBlocking {
            // Reading runs on the IO dispatcher so the blocking read doesn't stall the runBlocking
            // thread that must emit. take(count) ends the read after count lines, without waiting
            // for the stream to end.
            val lines = async(Dispatchers.IO) { connection.inputStream.bufferedReader().lineSequence().take(count).toList() }
            node.receivableFlow.subscriptionCount.first { it > 0 }
            emitted.forEach { node.receivableFlow.emit(AttoReceivable(AttoPublicKey.parse(it))) }
            lines.await()
        }

    private fun line(key: String) = """{"receiverPublicKey":"${key.uppercase()}"}"""

    @Test(timeout = 10_000)
    fun `one key stream gets only its receivables`() {
        // The path key is upper-case while the emitted keys are lower-case; b and c are skipped,
        // leaving the two a lines.
        assertEquals(listOf(line(a), line(a)), read(open("${a.uppercase()}/receivables/stream"), 2, b, a, c, a))
    }

    @Test(timeout = 10_000)
    fun `several keys stream gets only theirs`() {
        assertEquals(listOf(line(a), line(b)), read(open("receivables/stream", """["$a","$b"]"""), 2, c, a, b))
    }

    @Test
    fun `malformed keys are refused`() {
        // "xyz" fails the 64-hex-digit check, and the unhandled exception comes back as 500.
        assertEquals(500, open("xyz/receivables/stream").responseCode)
        // One key of g's, which is not a hex digit, rejects the whole array.
        assertEquals(500, open("receivables/stream", """["$a","${"g".repeat(64)}"]""").responseCode)
    }
}
