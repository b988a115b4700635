package ltd.gramtools.mtgram

/** The core's raw message for a person: its first non-blank line, or a plain fallback when there is none. */
internal fun readableCoreError(message: String): String =
    message.lineSequence().map(String::trim).firstOrNull(String::isNotEmpty)
        ?.replaceFirstChar(Char::uppercaseChar)
        ?: "Не удалось запустить подключение"
