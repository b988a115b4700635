package ltd.gramtools.mtgram

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** An HTTPS server on 127.0.0.1 for the test hosts that src/test/resources/hosts points there. */
class Loopback(port: Int = 0) : AutoCloseable {
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port
    val requests = mutableListOf<Map<String, String>>()

    init {
        val password = "loopback".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { load(javaClass.getResourceAsStream("/loopback.p12"), password) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
        server.start()
    }

    fun on(path: String, body: ByteArray, status: Int = 200, headers: Map<String, String> = emptyMap()) {
        server.createContext(path) { exchange ->
            requests += exchange.requestHeaders.mapValues { it.value.first() }.mapKeys { it.key.lowercase() }
            headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    override fun close() = server.stop(0)
}
