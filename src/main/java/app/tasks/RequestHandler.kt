/*
 * Serves a small HTTPS endpoint for the receiver. run accepts clients and hands each one to
 * server.executor, and respond reads the request through server.readRequestLine. The path and this
 * handler's generation go to server.handleRequest, whose status and JSON body are written back as
 * a single HTTP/1.1 response.
 */
package app.tasks

import app.casting.ReceiverServer
import java.io.BufferedInputStream
import java.io.IOException
import java.util.concurrent.RejectedExecutionException
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket

// Accepts connections until the socket closes; each one is served on the receiver's executor: one request
// line and its headers in, one JSON answer out, then the connection closes.
class RequestHandler(
    val server: ReceiverServer,
    val socket: SSLServerSocket,
    val generation: Long,
    val kind: Int,
) : Runnable {
    override fun run() {
        while (!socket.isClosed) {
            val client = try {
                socket.accept() as SSLSocket
            } catch (error: IOException) {
                // An accept failure after the socket was closed is the normal way to stop, so only
                // failures on an open socket are logged. The loop ends either way.
                if (!socket.isClosed) server.logFailure("accept", error)
                return
            }
            try {
                server.executor.execute { respond(client) }
            } catch (error: RejectedExecutionException) {
                server.logFailure("busy", error)
                runCatching { client.close() }
            }
        }
    }

    fun respond(client: SSLSocket) {
        try {
            client.use {
                // The 10-second read timeout keeps a stalled client from holding an executor
                // thread; the timeout surfaces as a logged "request" failure.
                it.soTimeout = 10000
                it.startHandshake()
                val input = BufferedInputStream(it.inputStream)
                val requestLine = server.readRequestLine(input).split(' ')
                // The request line needs exactly three space-separated parts, as in "GET /status
                // HTTP/1.1". Anything else throws, and the connection closes unanswered.
                require(requestLine.size == 3 && requestLine[2].startsWith("HTTP/"))
                while (server.readRequestLine(input).isNotEmpty()) {
                    // Headers carry nothing the receiver uses.
                }
                val (status, body) = server.handleRequest(requestLine[1], generation)
                val content = body.toString().toByteArray(Charsets.UTF_8)
                val head = "HTTP/1.1 $status ${if (status in 200..299) "OK" else "Error"}\r\n" +
                    "Content-Type: application/json\r\n" +
                    "Content-Length: ${content.size}\r\n" +
                    "Connection: close\r\n\r\n"
                // The head is ISO-8859-1 and the body UTF-8. Content-Length counts the body's
                // encoded bytes, not its characters.
                it.outputStream.write(head.toByteArray(Charsets.ISO_8859_1) + content)
                it.outputStream.flush()
            }
        } catch (error: Exception) {
            server.logFailure("request", error)
        }
    }
}
