/*
 * Stand-in for the public hit counter that Latido counts on (its SERVIDOR, which these machines
 * cannot reach), compiled with the tests, not with the app. GET /hit/<namespace>/<key> adds 1 to
 * that key and answers 200 with its count as JSON, {"value":N}; anything else is 404. It listens
 * on loopback only. By hand: see the README.
 */
package contador

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class Contador(puerto: Int = 0) : AutoCloseable {
    private val cuentas = ConcurrentHashMap<String, Int>()
    private val servidor = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0)

    /** El puerto en que escucha (el libre que tocó, si se pidió 0). */
    val puerto get() = servidor.address.port

    init {
        servidor.createContext("/") { t ->
            val partes = t.requestURI.path.split('/')
            val (codigo, cuerpo) =
                if (t.requestMethod == "GET" && partes.size == 4 && partes[1] == "hit" && partes[2].isNotEmpty() && partes[3].isNotEmpty())
                    200 to """{"value":${cuentas.merge("${partes[2]}/${partes[3]}", 1, Int::plus)}}"""
                else 404 to """{"error":"not found"}"""
            val bytes = cuerpo.toByteArray()
            t.responseHeaders.add("Content-Type", "application/json")
            t.sendResponseHeaders(codigo, bytes.size.toLong())
            t.responseBody.use { it.write(bytes) }
        }
        servidor.start()
    }

    fun cuenta(namespace: String, key: String) = cuentas["$namespace/$key"] ?: 0

    override fun close() = servidor.stop(0)
}

fun main(args: Array<String>) {
    val c = Contador(args.firstOrNull()?.toInt() ?: 8080)
    println("Contador en http://127.0.0.1:${c.puerto}/hit/<namespace>/<key>")
}
