/*
 * Keeps at most three key records in memory and saves them to keys.json in the app's files
 * directory. The list is read once at construction. add and remove change it and then rewrite the
 * whole file. Records are matched by url, so adding a url that is already stored replaces that
 * entry in place.
 */
package ltd.gramtools.mtgram

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class KeyStore(context: Context) {
    private val file = context.filesDir.resolve("keys.json")
    /**
     * Edits made straight to this public list are not saved until the next add or remove.
     */
    val keys = read().toMutableList()

    fun add(record: KeyRecord) {
        // The save time is set here, so any updated value passed in is overwritten.
        val value = record.copy(updated = System.currentTimeMillis())
        val index = keys.indexOfFirst { it.url == value.url }
        if (index >= 0) keys[index] = value else {
            // The limit of three counts only new urls, so replacing a stored url still works when
            // three are saved.
            if (keys.size >= 3) error("Можно добавить только три ключа")
            keys += value
        }
        write()
    }

    fun remove(url: String) { keys.removeAll { it.url == url }; write() }

    private fun read(): List<KeyRecord> {
        if (!file.exists()) return emptyList()
        // Any parse failure, such as malformed JSON or a missing url, makes the whole load return
        // an empty list instead of failing construction.
        return try {
            val array = JSONArray(file.readText())
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                val servers = item.optJSONArray("servers")
                val nodes = buildList {
                    if (servers != null) for (serverIndex in 0 until servers.length()) {
                        val server = servers.getJSONObject(serverIndex)
                        add(ServerNode(server.optString("name"), server.optString("detail"), server.optString("raw")))
                    }
                }
                KeyRecord(
                    item.getString("url"), item.optString("title", "Ключ"),
                    if (item.has("used") && !item.isNull("used")) item.optLong("used") else null,
                    if (item.has("total") && !item.isNull("total")) item.optLong("total") else null,
                    if (item.has("expires") && !item.isNull("expires")) item.optLong("expires") else null,
                    item.optString("announce").takeIf { it.isNotBlank() },
                    item.optString("support").takeIf { it.isNotBlank() },
                    nodes,
                    if (item.has("updated") && !item.isNull("updated") && item.optLong("updated") > 0) item.optLong("updated") else null,
                    if (item.has("limitDetail") && !item.isNull("limitDetail")) item.optString("limitDetail") else null,
                )
            }
        } catch (_: Exception) { emptyList() }
    }

    private fun write() {
        val array = JSONArray()
        keys.forEach { key ->
            array.put(JSONObject()
                .put("url", key.url).put("title", key.title).put("used", key.used)
                .put("total", key.total).put("expires", key.expires).put("announce", key.announce)
                .put("support", key.support).put("updated", key.updated)
                .put("limitDetail", key.limitDetail)
                .put("servers", JSONArray().apply { key.servers.forEach {
                    put(JSONObject().put("name", it.name).put("detail", it.detail).put("raw", it.raw)) } }))
        }
        file.writeText(array.toString())
    }
}
