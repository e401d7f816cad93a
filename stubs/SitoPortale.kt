package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Stand-in del sito del portale (https://portale-sport.example/), che qui non si raggiunge.
 *
 * Un server HTTP vero, quello del JDK, solo su loopback e su una porta libera: serve i file
 * della cartella che gli si dà, col percorso della richiesta come percorso del file
 * (/app/versione è cartella/app/versione); un file che manca risponde 404.
 */
class SitoPortale(private val cartella: File) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { scambio ->
            val file = File(cartella, scambio.requestURI.path)
            if (file.isFile) {
                scambio.sendResponseHeaders(200, file.length())
                scambio.responseBody.use { fuori -> file.inputStream().use { it.copyTo(fuori) } }
            } else {
                scambio.sendResponseHeaders(404, -1)
                scambio.close()
            }
        }
        start()
    }

    val porta: Int get() = server.address.port

    override fun close() = server.stop(0)
}
