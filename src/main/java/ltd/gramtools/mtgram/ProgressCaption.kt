package ltd.gramtools.mtgram

import java.util.Locale

/** The downloaded and total sizes and the speed in one short line; the total is left out when unknown (0). */
internal fun progressCaption(done: Long, total: Long, bytesPerSecond: Double): String =
    sizeText(done) + (if (total > 0) " из ${sizeText(total)}" else "") + " · ${sizeText(bytesPerSecond.toLong())}/с"

internal fun sizeText(bytes: Long): String = when {
    bytes >= 1L shl 30 -> String.format(Locale.ROOT, "%.1f ГБ", bytes / (1L shl 30).toDouble())
    bytes >= 1L shl 20 -> String.format(Locale.ROOT, "%.1f МБ", bytes / (1L shl 20).toDouble())
    bytes >= 1L shl 10 -> String.format(Locale.ROOT, "%.1f КБ", bytes / (1L shl 10).toDouble())
    else -> "$bytes Б"
}
