/*
 * Derives a badge and title from a server label once, at construction: an auto-select marker wins,
 * then the prefix from leadingFlag, then a globe.
 */
package ltd.gramtools.mtgram

/** Splits a stored label into a badge and a readable title. */
data class ServerNode(val name: String, val detail: String, val raw: String) {

    val badge: String
    val title: String

    init {
        val trimmed = name.trim()
        val auto = trimmed.contains("автовыбор", ignoreCase = true) ||
            trimmed.contains("auto", ignoreCase = true)
        val flag = leadingFlag(trimmed)
        // An auto label that also has a flag still gets the lightning badge, but its title still
        // drops the flag.
        badge = when {
            auto -> "⚡"
            flag != null -> flag
            else -> "🌐"
        }
        title = if (flag != null) {
            val rest = trimmed.drop(flag.length).trim()
            rest.ifEmpty { trimmed }
        } else {
            trimmed.ifEmpty { "Сервер" }
        }
    }
}
