/*
 * Runs RawHttp's get and post against a JDK HttpServer on a free local port that echoes the
 * method, the URI and the request body. The expectations show that get returns only the echoed
 * body, between two newlines, while post returns the whole response starting at its status line.
 * When there is no body, post returns just the status line.
 */
package http

import okhttp3.MediaType
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import com.sun.net.httpserver.HttpServer
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.ServerSocket

class RawHttpTest {
    /** The server keeps HTTP/1.1 connections open unless the request asks to close. */
    @Test(timeout = 10_000)
    fun getReturnsTheBodyAndPostSendsItsBody() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val text = "${exchange.requestMethod} ${exchange.requestURI} ${exchange.requestBody.bufferedReader().readText()}".toByteArray()
            // On /empty the length -1 tells HttpServer to send no body with its 204. Other paths
            // send a fixed length equal to the echo.
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/empty") 204 else 200, if (exchange.requestURI.path == "/empty") -1 else text.size.toLong())
            exchange.responseBody.use { if (exchange.requestURI.path != "/empty") it.write(text) }
        }
        server.start()
        val port = server.address.port
        try {
            // The GET sends no body, so the echo ends in a space followed by empty body text.
            assertEquals("\nGET /list \n", RawHttp.get("127.0.0.1", "127.0.0.1", port, "/list", 5000))
            val body = RequestBody.create(MediaType.parse("application/json"), """{"a":1}""")
            val answer = RawHttp.post("127.0.0.1", "127.0.0.1", port, "/save", body, 5000)
            // Headers sit between the status line and the blank line before the body, so only the
            // start and the end are pinned.
            assertTrue(answer, answer.startsWith("HTTP/1.1 200") && answer.endsWith("\n\nPOST /save {\"a\":1}\n"))
            assertEquals("HTTP/1.1 204 No Content", RawHttp.post("127.0.0.1", "127.0.0.1", port, "/empty", body, 5000))
        } finally {
            server.stop(0)
        }
    }

    @Test(expected = ConnectException::class)
    fun aRefusedConnectionIsRethrown() {
        // Binding port 0 and closing it at once gives a port that nothing is likely to be
        // listening on, so the connect is refused.
        RawHttp.get("127.0.0.1", "127.0.0.1", ServerSocket(0).use { it.localPort }, "/", 5000)
    }
}
