package ltd.gramtools.mtgram

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** An HTTPS server on 127.0.0.1 for the test hosts that src/test/resources/hosts points there. */
class Loopback(port: Int = 0) {
    class Reply(val body: ByteArray, val status: Int = 200, val headers: Map<String, String> = emptyMap())

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port
    val routes = ConcurrentHashMap<String, Reply>()
    /**
     * Header names are lowercased and only each header's first value is kept. The handler runs on
     * the server's thread while tests read these, hence the concurrent collections.
     */
    val requests = CopyOnWriteArrayList<Map<String, String>>()

    init {
        val password = "loopback".toCharArray()
        // The server's key is loaded from the file named by the javax.net.ssl.trustStore property,
        // the same file the JVM uses as its trust store.
        val keys = KeyStore.getInstance("PKCS12").apply { File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
        server.createContext("/") { exchange ->
            requests += exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            // Only the path is matched, so a query string is ignored; an unknown path gets an
            // empty 404.
            val reply = routes[exchange.requestURI.path] ?: Reply(ByteArray(0), 404)
            if (reply.status == 0) return@createContext exchange.close() // hangs up without an answer
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            // An empty body is sent with length -1, which tells HttpServer there will be no body
            // at all.
            exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            exchange.responseBody.use { it.write(reply.body) }
        }
        server.start()
    }

    fun url(path: String, host: String = "keys.example") = "https://$host:$port$path"
}

/** One subscription line: an Xray JSON profile whose VLESS peer is 127.0.0.1:[port]. */
fun profile(name: String, port: Int = 1) =
    """{"remarks":"$name","outbounds":[{"protocol":"vless","settings":{"vnext":[{"address":"127.0.0.1","port":$port}]}}]}"""

typealias MainRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Pastes [link] into the settings page's field and presses add, as a person does. */
fun MainRule.addKey(link: String) {
    onNodeWithText("Настройки").performClick()
    // onNode needs exactly one node with a set-text action on the page, or the replacement fails.
    onNode(hasSetTextAction()).performTextReplacement(link)
    onNodeWithText("Добавить").performClick()
}

fun MainRule.waitForText(text: String) =
    waitUntil(15_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
