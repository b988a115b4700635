package ltd.gramtools.mtgram

import java.net.InetSocketAddress
import java.net.Socket

import org.json.JSONArray
import org.json.JSONObject

import renmeria.Renmeria

/**
 * Lightweight reachability probe for stored share links. Returns round-trip in
 * milliseconds, or null when it cannot be measured.
 */
internal object ServerProbe {

    fun measure(raw: String): Int? {
        // Go-core probe: full outbound test through the core.
        val delay = runCatching { Renmeria.delay(raw) }.getOrDefault(-1L)
        // Zero, negative, or a thrown core error (mapped to -1) falls through to a plain TCP
        // connect.
        if (delay > 0) return delay.toInt()
        // QUIC-based protocols (Hysteria/TUIC) do not answer a TCP connect —
        // report neutral, not a false "down".
        if (raw.contains("\"hysteria\"", ignoreCase = true) ||
            raw.contains("\"tuic\"", ignoreCase = true)) return null
        // Only JSON configs yield an endpoint; links in any other form get null here.
        val (host, port) = endpoint(raw) ?: return null
        val started = System.nanoTime()
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), 3000)
            }
            // The time covers name resolution plus the TCP handshake, capped by the 3000 ms
            // timeout. A sub-millisecond connect reports 1, never 0.
            val ms = ((System.nanoTime() - started) / 1_000_000).toInt()
            if (ms < 1) 1 else ms
        } catch (_: Exception) {
            null
        }
    }

    private fun endpoint(raw: String): Pair<String, Int>? {
        if (!raw.trim().startsWith("{")) return null
        return try {
            val config = JSONObject(raw)
            val outbounds: JSONArray = config.optJSONArray("outbounds") ?: return null
            for (i in 0 until outbounds.length()) {
                val outbound = outbounds.getJSONObject(i)
                val protocol = outbound.optString("protocol")
                // Built-in outbounds without a remote peer are skipped so the probe targets the
                // real server.
                if (protocol.isBlank() ||
                    protocol == "freedom" || protocol == "blackhole" || protocol == "dns") continue
                val settings = outbound.optJSONObject("settings") ?: continue
                // VLESS/VMess nest the peer under vnext; Trojan/Shadowsocks use servers.
                read(settings.optJSONArray("vnext")?.optJSONObject(0))?.let { return it }
                read(settings.optJSONArray("servers")?.optJSONObject(0))?.let { return it }
                // Only the first vnext or servers entry is tried, then address and port placed
                // directly in settings.
                read(settings)?.let { return it }
            }
            null
        } catch (_: Exception) {
            null
        }
    }

    private fun read(node: JSONObject?): Pair<String, Int>? {
        if (node == null) return null
        val host = node.optString("address").ifBlank { node.optString("add") }
        val port = node.optInt("port")
        // optInt gives 0 for a missing port, which this range check rejects.
        return if (host.isBlank() || port !in 1..65535) null else host to port
    }
}
