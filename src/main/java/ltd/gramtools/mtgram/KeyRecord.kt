/*
 * Holds one saved key: its link, title, optional usage, limit, expiry and notice fields, server
 * list and last save time.
 */
package ltd.gramtools.mtgram

data class KeyRecord(
    val url: String,
    val title: String,
    val used: Long? = null,
    val total: Long? = null,
    val expires: Long? = null,
    val announce: String? = null,
    val support: String? = null,
    val servers: List<ServerNode> = emptyList(),
    val updated: Long? = null,
    val limitDetail: String? = null,
)
