// Stand-in for the chat backend the app streams from (not reachable here). It understands nothing:
// a loopback HTTP server answering a JSON POST with text/event-stream, one flushed `data:` line per
// word of the body it got; an empty body gives 400, a body that is not JSON typed gives 415.
package com.meldarix.stub

import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.util.concurrent.Executors

class ChatServer(private val pauseMs: Long = 20) : AutoCloseable {
	private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

	val url: String
		get() = "http://127.0.0.1:" + server.address.port + "/chat"

	init {
		server.executor = Executors.newCachedThreadPool()
		server.createContext("/chat") { exchange ->
			val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
			val type = exchange.requestHeaders.getFirst("Content-Type") ?: ""
			val status = if (body.isEmpty()) 400 else if (!type.contains("json")) 415 else 200
			if (status != 200) {
				exchange.sendResponseHeaders(status, -1)
			} else {
				exchange.responseHeaders.add("Content-Type", "text/event-stream; charset=utf-8")
				exchange.sendResponseHeaders(200, 0)
				try {
					for (word in body.split(Regex("\\s+")).filter { it.isNotEmpty() }) {
						exchange.responseBody.write(("data: " + word + "\n\n").toByteArray(Charsets.UTF_8))
						exchange.responseBody.flush()
						Thread.sleep(pauseMs)
					}
				} catch (e: java.io.IOException) {
					// the client went away (abort)
				}
			}
			exchange.close()
		}
		server.start()
	}

	override fun close() = server.stop(0)
}
