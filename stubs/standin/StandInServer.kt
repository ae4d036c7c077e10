// Shared part of the two stand-in servers (the device and the pods API): an HTTP server on
// 127.0.0.1.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

abstract class StandInServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange ->
            exchange.use { synchronized(this) { answer(it) } }
        }
        server.start()
    }

    protected abstract fun answer(exchange: HttpExchange)

    protected fun body(exchange: HttpExchange): String = exchange.requestBody.bufferedReader().readText()

    /** A 204 carries no body; every other answer carries text. */
    protected fun reply(exchange: HttpExchange, status: Int, text: String = "") {
        val bytes = text.toByteArray()
        exchange.sendResponseHeaders(status, if (status == 204) -1 else bytes.size.toLong())
        if (status != 204) exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
