package ltd.gramtools.mtgram

import renmeria.Renmeria

/**
 * Returns whatever Renmeria.traffic() yields; this wrapper adds no parsing or error handling.
 */
internal suspend fun loadTraffic(): String = Renmeria.traffic()
