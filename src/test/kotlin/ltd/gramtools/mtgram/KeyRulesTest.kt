/*
 * Calls KeyClient.fetch and KeyStore directly to pin how a subscription reply becomes a KeyRecord
 * and how stored keys are kept. The replies are set on the shared loopback server, and fetch()
 * registers a reply before requesting its URL. Each test uses its own path, so replies from
 * different tests never mix.
 */
package ltd.gramtools.mtgram

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** KeyClient's reading of a subscription answer and KeyStore's limit and reload. */
@RunWith(RobolectricTestRunner::class)
class KeyRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server get() = KeysTest.keys

    private fun fetch(path: String, reply: Loopback.Reply): KeyRecord {
        server.routes[path] = reply
        return KeyClient.fetch(context, server.url(path))
    }

    @Test
    fun readsUserinfoHidesServiceTitlesAndDropsRefusedServers() {
        val body = listOf("ok", "Expired 01.01", "HWID locked").joinToString("\n") { profile(it) }
        val record = fetch("/rules/a", Loopback.Reply(body.toByteArray(), headers = mapOf(
            "subscription-userinfo" to "upload=5; download=7; total=100; expire=10",
            "profile-title" to "keyhost.example premium",
        )))
        // Used is upload plus download, 5 + 7 = 12, and expire, given in seconds, comes back as 10
        // × 1000 = 10 000 milliseconds.
        assertEquals(listOf(12L, 100L, 10_000L), listOf(record.used, record.total, record.expires))
        // A plain title header like this one yields an empty title, and the servers whose names
        // mark them expired or locked are dropped.
        assertEquals("", record.title)
        assertEquals(listOf("ok"), record.servers.map { it.name })
    }

    @Test
    fun sendsTheDeviceHeadersWithOneKeptId() {
        repeat(2) { fetch("/rules/h", Loopback.Reply(profile("ok").toByteArray())) }
        // requests keeps every request in order, so the last two are this test's fetches. The id
        // must be 32 lowercase hex digits and identical in both.
        val (first, second) = server.requests.takeLast(2)
        assertTrue(first["x-hwid"]!!.matches(Regex("[0-9a-f]{32}")))
        assertEquals(first["x-hwid"], second["x-hwid"])
        assertEquals("Android", first["x-device-os"])
        assertTrue(first.containsKey("x-ver-os") && first.containsKey("x-device-model"))
    }

    @Test
    fun deviceLimitKeepsTheProvidersMessage() {
        // A 403 carrying the limit header gives a record rather than an error, with the body as
        // its detail and no servers.
        val record = fetch("/rules/l", Loopback.Reply("Device limit reached".toByteArray(), 403, mapOf("x-hwid-limit" to "true")))
        assertEquals("Device limit reached", record.limitDetail)
        assertTrue(record.servers.isEmpty())
    }

    @Test
    fun missingAndLockedKeysAreExplained() {
        assertEquals("Не удалось распознать ссылку. Проверьте её и попробуйте ещё раз.",
            assertThrows(IllegalStateException::class.java) { fetch("/rules/404", Loopback.Reply(ByteArray(0), 404)) }.message)
        assertEquals("Ключ сейчас недоступен",
            assertThrows(IllegalStateException::class.java) { fetch("/rules/401", Loopback.Reply(ByteArray(0), 401)) }.message)
    }

    @Test
    fun keyStoreHoldsThreeKeysAndReloadsThem() {
        val store = KeyStore(context)
        listOf("a", "b", "c").forEach { store.add(KeyRecord("https://keys.example/$it", it)) }
        // Re-adding the first URL replaces that key in its own slot instead of counting as a
        // fourth. A fresh KeyStore on the same context then reads the same list with the update
        // time set, so each add is persisted.
        store.add(KeyRecord("https://keys.example/a", "renamed", servers = listOf(ServerNode("n", "d", "{}"))))
        assertEquals(listOf("renamed", "b", "c"), store.keys.map { it.title })
        assertEquals("Можно добавить только три ключа",
            assertThrows(IllegalStateException::class.java) { store.add(KeyRecord("https://keys.example/d", "d")) }.message)
        assertEquals(store.keys, KeyStore(context).keys)
        assertNotEquals(null, KeyStore(context).keys[0].updated)
    }
}
