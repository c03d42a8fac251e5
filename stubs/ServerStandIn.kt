/*
 * Stand-in for the app's server (getServerUrl()): a small HTTP server on this machine, reached
 * through the JVM's HTTP proxy settings, so the address in the code stays as it is. It keeps the
 * records posted to it under their hash, answers a checkpoint request with the newest time that it
 * holds of that hash, and serves two placeholder ads (stubs/ad.png).
 */
package ru.jaltelio.Shepherd10

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object ServerStandIn {
    /** The posted forms by hash, each with its NICK header under "nick". */
    val records = ConcurrentHashMap<String, MutableList<Map<String, String>>>()
    private var server: HttpServer? = null

    fun start() {
        if (server != null) return
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange -> exchange.use { answer(it) } }
        http.start()
        server = http
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", http.address.port.toString())
    }

    private fun answer(exchange: HttpExchange) {
        val hash = exchange.requestHeaders.getFirst("Hash") ?: ""
        val body = when {
            exchange.requestMethod == "POST" -> post(hash, exchange)
            exchange.requestHeaders.containsKey("DONATE") -> ads()
            else -> ((records[hash] ?: listOf()).maxOfOrNull { it["kogda"]!! } ?: "2000-01-01 00:00:00").toByteArray()
        }
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun post(hash: String, exchange: HttpExchange): ByteArray {
        val form = String(exchange.requestBody.readBytes()).split('&').associate {
            val pair = it.split('=', limit = 2)
            pair[0] to URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
        }
        // The run's time, result and samples are required; the car may be empty
        val missing = listOf("kogda", "chto", "chain").filter { form[it].isNullOrEmpty() } + listOf("car").filter { it !in form }
        if (missing.isNotEmpty()) return "missing ${missing.joinToString()}".toByteArray()
        val nick = URLDecoder.decode(exchange.requestHeaders.getFirst("NICK") ?: "", "UTF-8")
        records.getOrPut(hash) { CopyOnWriteArrayList() }.add(form + ("nick" to nick))
        return "+".toByteArray()
    }

    /** Two ads: lengths of link, image, link, image in 4, 6, 4 and 6 digits, then each link and image. */
    private fun ads(): ByteArray {
        val png = File("stubs/ad.png").readBytes()
        val first = getServerUrl() + "?ad=1"
        val second = getServerUrl() + "?ad=2"
        val head = String.format("%04d%06d%04d%06d", first.length, png.size, second.length, png.size)
        return (head + first).toByteArray() + png + second.toByteArray() + png
    }
}
