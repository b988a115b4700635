/*
 * Works the key list through the settings page as a person would. Each test serves subscription
 * lines with serve(), adds the URL with addKey, waits for text and checks what the page shows.
 * keys is one loopback server, started lazily and shared by every test class that names it, so
 * routes outlive a test and each test picks its own paths.
 */
package ltd.gramtools.mtgram

import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Adding, showing, refreshing and removing a key, through MainActivity against a subscription on loopback. */
@RunWith(RobolectricTestRunner::class)
class KeysTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun serve(path: String, vararg names: String, headers: Map<String, String> = emptyMap()): String {
        keys.routes[path] = Loopback.Reply(names.joinToString("\n") { profile(it) }.toByteArray(), headers = headers)
        return keys.url(path)
    }

    /**
     * Header values with this prefix are expected to be shown decoded, as the title and
     * announcement checks below require.
     */
    private fun base64(text: String) = "base64:" + java.util.Base64.getEncoder().encodeToString(text.toByteArray())

    @Test
    fun addedKeyShowsItsServersAndDetails() {
        val link = serve(
            "/sub/a", "🇩🇪 Germany", "🇫🇮 Finland",
            headers = mapOf(
                "profile-title" to base64("Мой ключ"), "announce" to base64("Новости"), "support-url" to "https://keys.example/help",
                "subscription-userinfo" to "upload=1048576; download=1048576; total=10737418240; expire=4102488000",
            ),
        )
        // The field also takes the URL wrapped in an import deep link, with the URL encoded into
        // its query.
        rule.addKey("mtgram://import?url=" + Uri.encode(link))
        rule.waitForText("Germany")
        // Used is upload plus download, 1 048 576 + 1 048 576 bytes = 2.0 MB, and the total of 10
        // 737 418 240 bytes is 10 × 1024³, shown as 10.0 GB.
        listOf("Finland", "Мой ключ", "Использовано 2.0 МБ из 10.0 ГБ", "Действует до 01.01.2100", "Новости")
            .forEach { rule.onNodeWithText(it).assertExists() }
        rule.waitForText("Обновлён ")
        rule.onNodeWithText("Поддержка").performClick()
        assertEquals("https://keys.example/help", shadowOf(rule.activity).nextStartedActivity.dataString)
    }

    @Test
    fun refreshReplacesTheKeyInPlace() {
        rule.addKey(serve("/sub/r", "Old"))
        rule.waitForText("Old")
        serve("/sub/r", "New")
        rule.onNodeWithText("Обновить").performClick()
        rule.waitForText("New")
        rule.onNodeWithText("Old").assertDoesNotExist()
        // Refreshing after new lines are served on the same path replaces the record, so the count
        // stays at one.
        rule.onNodeWithText("Ключей: 1 из 3", substring = true).assertExists()
    }

    @Test
    fun removeEmptiesTheList() {
        rule.addKey(serve("/sub/d", "Gone"))
        rule.waitForText("Gone")
        rule.onNodeWithText("Удалить").performClick()
        rule.onNodeWithText("Gone").assertDoesNotExist()
        assertTrue(KeyStore(rule.activity).keys.isEmpty())
    }

    @Test
    fun refusedKeysShowTheirReasonInPlace() {
        rule.addKey("  ")
        rule.waitForText("Вставьте ключ")
        rule.addKey("https://elsewhere.example/sub")
        rule.waitForText("Не удалось распознать ссылку")
        keys.routes["/sub/down"] = Loopback.Reply("x".toByteArray(), 500)
        rule.addKey(keys.url("/sub/down"))
        rule.waitForText("Не удалось загрузить ключ")
        keys.routes["/sub/limit"] = Loopback.Reply("Лимит устройств исчерпан".toByteArray(), headers = mapOf("x-hwid-limit" to "true"))
        rule.addKey(keys.url("/sub/limit"))
        rule.waitForText("Лимит устройств исчерпан")
        // Of the four refused adds above, only the device-limit key is stored, as a record with
        // its message. That is why this first good key already makes two.
        rule.addKey(serve("/sub/b", "b"))
        rule.waitForText("Ключей: 2 из 3")
        rule.addKey(serve("/sub/c", "c"))
        rule.waitForText("Ключей: 3 из 3")
        rule.addKey(serve("/sub/d", "d"))
        rule.waitForText("Можно добавить только три ключа")
    }

    companion object {
        val keys by lazy { Loopback() }
    }
}
