/*
 * Loads a subscription over HTTP, sending a persistent random device identifier and device details
 * as headers. It turns the response into a KeyRecord of nodes plus quota, expiry, title, notice
 * and support link. fetch tries the given URL and then mirror URLs built from its last path
 * segment. request classifies the status and device-limit headers, reads the body, and parses it
 * through unwrap, which undoes Base64, before readServers and deviceMessage scan it line by line.
 * User-facing failures travel as IllegalStateException and stop the search, while other errors
 * return null so the next host is tried.
 */
package ltd.gramtools.mtgram

import android.content.Context
import android.os.Build
import android.util.Base64
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** The flag emoji a name starts with, or null when it does not start with one. */
fun leadingFlag(name: String): String? {
    if (name.isEmpty()) return null
    val points = name.codePoints().iterator()
    if (!points.hasNext()) return null
    val a = points.nextInt()
    if (!points.hasNext()) return null
    // With U+1F1E9 then U+1F1EA, both in range, the pair is returned as a two-code-point string;
    // any other first pair, or a name shorter than two code points, returns null.
    val b = points.nextInt()
    // A flag is a pair of regional indicator symbols, U+1F1E6..U+1F1FF.
    return if (a in 0x1F1E6 until 0x1F200 && b in 0x1F1E6 until 0x1F200) {
        String(intArrayOf(a, b), 0, 2)
    } else {
        null
    }
}

/**
 * Fetches a subscription, identifies this device with HWID headers, and returns the node list.
 * The direct link is tried first, then mirror hosts with the same token. Throws
 * IllegalStateException with a user-facing reason on failure.
 */
object KeyClient {

    /**
     * An IllegalStateException from the direct request propagates at once, so mirrors are tried
     * only when that request returned null.
     */
    fun fetch(context: Context, url: String): KeyRecord {
        val direct = request(context, url)
        if (direct != null) return direct
        // Retry the same subscription token on the mirror hosts.
        val token = URI(url).path.substringAfterLast('/').trim(*charArrayOf())
        // The token is the last path segment; when it is empty no mirror is tried, and a mirror
        // equal to the original URL is skipped.
        if (token.isNotEmpty()) listOf(
            "https://keyhost.example/api/sub/$token",
            "https://white.keyhost.example/sub/$token",
            "https://mirror.example/$token").forEach { mirror ->
            if (mirror != url) request(context, mirror)?.let { return it }
        }
        throw IllegalStateException("Не удалось загрузить ключ")
    }

    private fun request(context: Context, url: String): KeyRecord? {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 12_000
        conn.readTimeout = 12_000
        conn.setRequestProperty("User-Agent", KeyPolicy.userAgent)
        conn.setRequestProperty("x-hwid", deviceId(context)) // identifies the device for the subscription service
        conn.setRequestProperty("x-device-os", "Android")
        conn.setRequestProperty("x-ver-os", Build.VERSION.RELEASE ?: "")
        conn.setRequestProperty("x-device-model", Build.MODEL ?: "")
        return try {
            val status = conn.responseCode
            // Device lock is business state, not a dead URL. Keep the response metadata so
            // the app can explain the limit instead of replacing it with a generic 404.
            val deviceLimited = header(conn, "x-hwid-limit") == "true" ||
                header(conn, "x-hwid-max-devices-reached") == "true"
            // A safe fallback only when the provider did not attach service headers.
            if (!deviceLimited && (status == 404 || status == 410))
                throw IllegalStateException("Не удалось распознать ссылку. Проверьте её и попробуйте ещё раз.")
            if (!deviceLimited && (status == 401 || status == 403))
                throw IllegalStateException("Ключ сейчас недоступен")
            // Any other non-2xx status without a device-limit header returns null, so fetch moves
            // on to the next host.
            if (!deviceLimited && status !in 200..299) return null
            // A device-limited error response is read from errorStream, which may be null and then
            // yields an empty body.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty()
            val deviceMessage = deviceMessage(body)
            // Nodes are imported when no limit header is set and either the body carries no device
            // message or it still yields servers. A short plain-text body with no nodes therefore
            // becomes a device-limited record that carries that text.
            if (!deviceLimited && (deviceMessage == null || readServers(body).isNotEmpty())) {
                val nodes = readServers(body)
                // A body with neither servers nor a device message is treated as an unrecognised
                // link.
                if (nodes.isEmpty()) {
                    throw IllegalStateException("Не удалось распознать ссылку. Проверьте её и попробуйте ещё раз.")
                }
                val (used, limit, expiresAt) = userInfo(header(conn, "subscription-userinfo"))
                return KeyRecord(url, visibleTitle(header(conn, "profile-title")), used, limit, expiresAt,
                    notice(header(conn, "announce")), supportLink(header(conn, "support-url")), nodes)
            }
            // Device-limited response: no nodes, but the provider's message is kept.
            val (used, limit, expiresAt) = userInfo(header(conn, "subscription-userinfo"))
            KeyRecord(
                url, visibleTitle(header(conn, "profile-title")), used, limit, expiresAt,
                notice(header(conn, "announce")), supportLink(header(conn, "support-url")), emptyList(),
                limitDetail = deviceMessage ?: "",
            )
        } catch (e: IllegalStateException) {
            // User-facing errors are rethrown so that fetch stops; network and parsing errors
            // become null instead.
            throw e
        } catch (_: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }

    // A total or expiry of 0 means no limit and is reported as null.
    private fun userInfo(raw: String?): Triple<Long?, Long?, Long?> {
        // "upload=100; download=200; total=0; expire=5" gives used 300, limit null and expiry
        // 5000. Keys are case-insensitive, and values that are not numbers count as missing.
        if (raw.isNullOrBlank()) return Triple(null, null, null)
        val values = raw.split(';').mapNotNull { part ->
            val pair = part.split('=', limit = 2)
            if (pair.size == 2) pair[0].trim().lowercase() to pair[1].trim().toLongOrNull() else null
        }.toMap()
        val used = (values["upload"] ?: 0L) + (values["download"] ?: 0L)
        val limit = values["total"]?.takeIf { it > 0 }
        val expiresAt = values["expire"]?.takeIf { it > 0 }?.let { it * 1000 }
        return Triple(used, limit, expiresAt)
    }

    // Titles that mention a service name are not shown.
    private fun visibleTitle(header: String?): String {
        // The header is decoded first, so a Base64-encoded title is checked after decoding.
        val text = decode(header?.trim().orEmpty())
        if (text.isBlank()) return ""
        val serviceNames = listOf("keyhost.example")
        return if (serviceNames.any { text.contains(it, ignoreCase = true) }) "" else text
    }

    private fun notice(header: String?): String? =
        decode(header?.trim().orEmpty()).takeIf { it.isNotBlank() }

    private fun supportLink(header: String?): String? {
        val value = notice(header) ?: return null
        // Drop the slash before the query string.
        if (value.startsWith("", ignoreCase = true))
            return value.replace("/?", "?")
        return value.takeIf {
            it.startsWith("http://", ignoreCase = true) || it.startsWith("https://", ignoreCase = true)
        }
    }

    private fun decode(value: String): String {
        val explicitBase64 = value.startsWith("base64:", ignoreCase = true)
        // A base64: prefix forces decoding. If that decoding fails, the result is an empty string,
        // while an unmarked value is returned unchanged.
        val candidate = if (explicitBase64) value.substring("base64:".length).trim() else value
        // Unmarked values are decoded only when they look like Base64; otherwise the plain value is kept.
        if (!explicitBase64 && !Regex("").matches(candidate)) return value
        return try {
            // Missing padding is restored: a 6-character candidate gets two = signs, an
            // 8-character one gets none.
            String(Base64.decode(candidate + "=".repeat((4 - candidate.length % 4) % 4), Base64.DEFAULT)).trim()
        } catch (_: Exception) {
            if (explicitBase64) "" else value
        }
    }

    /**
     * Matches the header name case-insensitively and returns its first value; the status-line
     * entry's null key never matches.
     */
    private fun header(con: HttpURLConnection, name: String): String? =
        con.headerFields.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()

    private fun readServers(body: String): List<ServerNode> {
        val servers = mutableListOf<ServerNode>()
        // Each line starting with { or [ is parsed as one JSON profile or an array of them; other
        // lines are ignored here, and a malformed line is skipped without affecting the others.
        unwrap(body).lineSequence().forEach { raw ->
            val line = raw.trim()
            if (!line.startsWith("{") && !line.startsWith("[")) return@forEach
            try {
                val array = if (line.startsWith("[")) JSONArray(line) else JSONArray().put(JSONObject(line))
                for (i in 0 until array.length()) {
                    val profile = array.getJSONObject(i)
                    // Profiles without outbounds are skipped, as are those whose remarks mention
                    // hwid or expired.
                    if (!profile.has("outbounds")) continue
                    val name = profile.optString("remarks").ifBlank { "" }
                    if (refusal(name) != null) continue
                    servers.add(ServerNode(name, protocolLine(profile), profile.toString()))
                }
            } catch (_: Exception) {
            }
        }
        return servers
    }

    /**
     * Labels the first outbound that is not freedom, blackhole or dns by joining protocol,
     * transport and security without separators. For example, vless over ws with tls gives
     * VLESSWSTLSJSON. Hysteria outbounds become HYSTERIA2 and never add a transport.
     */
    private fun protocolLine(profile: JSONObject): String {
        val outbounds = profile.optJSONArray("outbounds") ?: return ""
        for (i in 0 until outbounds.length()) {
            val outbound = outbounds.getJSONObject(i)
            val protocol = outbound.optString("protocol")
            if (protocol.isBlank() || protocol == "freedom" || protocol == "blackhole" || protocol == "dns") continue
            val stream = outbound.optJSONObject("streamSettings")
            val network = stream?.optString("network").orEmpty()
            val security = stream?.optString("security").orEmpty()
            val normalizedProtocol = protocol.lowercase(Locale.ROOT)
            val parts = mutableListOf(if (normalizedProtocol == "hysteria" || normalizedProtocol == "hysteria2") "HYSTERIA2" else protocol.uppercase())
            val normalizedNetwork = network.lowercase(Locale.ROOT)
            // A tcp, raw or none transport adds nothing, and splithttp adds an empty part.
            if (normalizedProtocol != "hysteria" && normalizedProtocol != "hysteria2" && normalizedNetwork !in setOf("", "tcp", "raw", "none")) {
                val transport = when (normalizedNetwork) {
                    "splithttp", "" -> ""
                    else -> network.uppercase()
                }
                parts.add(transport)
            }
            val normalizedSecurity = security.lowercase()
            if (normalizedSecurity.isNotBlank() && normalizedSecurity != "none") parts.add(security.uppercase())
            parts.add("JSON")
            return parts.joinToString("")
        }
        return ""
    }

    /**
     * Looks for a device-limit message first in JSON remarks and then in URL-decoded # fragments.
     * If neither has one, a whole body under 500 characters with no < or { is returned as the
     * message.
     */
    private fun deviceMessage(body: String): String? {
        unwrap(body).lineSequence().forEach { raw ->
            val line = raw.trim()
            if (line.startsWith("{") || line.startsWith("[")) {
                try {
                    val array = if (line.startsWith("[")) JSONArray(line) else JSONArray().put(JSONObject(line))
                    for (i in 0 until array.length()) {
                        val name = array.getJSONObject(i).optString("remarks")
                        if (isDeviceLimit(name)) return name.trim()
                    }
                } catch (_: Exception) {
                }
            }
            val marker = line.lastIndexOf('#')
            if (marker >= 0) {
                val decoded = URLDecoder.decode(line.substring(marker + 1), "UTF-8")
                if (isDeviceLimit(decoded)) return decoded.trim()
            }
        }
        val directText = body.trim()
        if (directText.isNotEmpty() && directText.length < 500 &&
            !directText.contains('<') && !directText.contains('{')) {
            return directText
        }
        return null
    }

    private fun isDeviceLimit(name: String): Boolean {
        val normalized = name.lowercase(Locale.ROOT)
        return normalized.contains("device limit") || normalized.contains("hwid")
    }

    /**
     * readServers uses only whether the result is non-null, to drop matching profiles.
     */
    private fun refusal(name: String): String? {
        val lowered = name.lowercase(Locale.ROOT)
        return when {
            lowered.contains("hwid") ->
                "Достигнут лимит устройств" // device limit is checked before any node is imported
            lowered.contains("expired") ->
                "Срок действия ключа истёк"
            else -> null
        }
    }

    /**
     * A body that already contains :// is returned as is. Otherwise it is treated as URL-safe
     * Base64 with line breaks removed, and the decoded text is kept only if it contains ://. JSON
     * or unrecognised bodies therefore fall back to the trimmed original.
     */
    private fun unwrap(body: String): String {
        val trimmed = body.trim()
        if (trimmed.contains("://")) return trimmed
        return try {
            val normalized = trimmed.replace("\n", "").replace("\r", "").replace('-', '+').replace('_', '/')
            val padded = normalized + "=".repeat((4 - normalized.length % 4) % 4)
            String(Base64.decode(padded, Base64.DEFAULT)).takeIf { it.contains("://") } ?: trimmed
        } catch (_: Exception) {
            trimmed
        }
    }

    /** Create the local identifier once and keep it in app-private storage. */
    fun deviceId(context: Context): String {
        // The identifier lives in app-private files, so it persists until the app data is cleared.
        val file = File(context.filesDir, "device-id")
        val saved = file.takeIf { it.exists() }?.readText()?.trim()
        // A missing or malformed value (anything but 32 lowercase hex characters) is replaced by a
        // new one written over the file.
        if (saved != null && saved.matches(Regex("[0-9a-f]{32}"))) return saved
        val bytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // Sixteen random bytes format as two hex digits each, giving the 32 characters checked
        // above.
        val created = bytes.joinToString("") { "%02x".format(it) }
        file.writeText(created)
        return created
    }

}
