/*
 * Checks a pasted key link and turns it into a plain https link string. The input is trimmed and
 * must be one line. A direct https link is accepted, and so is an mtgram import or sub link whose
 * url parameter holds one. The host must be a listed domain or a subdomain of one. Each rejection
 * throws through error, so callers catch IllegalStateException to show its message.
 */
package ltd.gramtools.mtgram

import android.net.Uri

object KeyPolicy {
    const val userAgent = "MtGram/1.0.0 (Android)"
    private const val Unrecognized = "Не удалось распознать ссылку. Проверьте её и попробуйте ещё раз."
    private val domains = listOf("keys.example", "subscriptions.example")

    fun parse(raw: String): String {
        val value = raw.trim()
        if (value.isEmpty()) error("Вставьте ключ")
        if (value.any { it == '\n' || it == '\r' }) error(Unrecognized)
        val parsed = Uri.parse(value)
        val scheme = parsed.scheme?.lowercase()
        val https = when (scheme) {
            "mtgram" -> unwrap(parsed)
            "https" -> parsed
            else -> error(Unrecognized)
        }
        val host = https.host?.lowercase() ?: error(Unrecognized)
        // Only the https link's string form is returned, so a wrapped mtgram link yields just its
        // inner link.
        return if (allowed(host)) https.toString() else error(Unrecognized)
    }

    // mtgram://import?url=... and mtgram://sub?url=... carry the real https link in the "url" parameter
    private fun unwrap(parsed: Uri): Uri {
        if (parsed.host?.lowercase() != "import" && parsed.host?.lowercase() != "sub") error(Unrecognized)
        val value = parsed.getQueryParameter("url") ?: error(Unrecognized)
        val inner = Uri.parse(value)
        if (inner.scheme?.lowercase() != "https") error(Unrecognized)
        return inner
    }

    // Accepts a listed domain itself or any of its subdomains
    private fun allowed(host: String): Boolean {
        // For example, "a.keys.example." trims to "a.keys.example" and matches, while
        // "notkeys.example" fails because the suffix check includes the dot.
        val value = host.trim('.')
        return domains.any { value == it || value.endsWith(".$it") }
    }
}
