package ltd.gramtools.mtgram

import renmeria.Renmeria

/**
 * Returns whatever Renmeria.traffic() yields; this wrapper adds no parsing or error handling.
 */
private suspend fun loadParts(): String = Renmeria.traffic()
