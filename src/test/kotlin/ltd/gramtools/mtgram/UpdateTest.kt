/*
 * Checks the update flow against one loopback server on port 443, which serves both the release
 * feed and the APK so that port-less https URLs reach it. The activity runs a quiet check at
 * launch, so @Before waits for that check to end and drains what it started. Only then does a test
 * serve its feed with offer() and press check in settings. Routes are cleared afterwards so the
 * next launch check finds none.
 */
package ltd.gramtools.mtgram

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Checking, downloading and installing, and postponing an update, against a feed and an APK on loopback. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** The quiet check at launch has ended before a test serves its feed; launch's permission request is taken. */
    @Before
    fun launched() {
        rule.waitUntil(15_000) { !rule.activity.updateBusy.value }
        // Draining the queue of started activities leaves startedIntent() only the activities the
        // test itself causes.
        while (shadowOf(rule.activity).nextStartedActivity != null) continue
    }

    @After
    fun clear() = feed.routes.clear()

    private fun offer(version: String = "9.9.9") {
        val release = """{"version":"$version","notes":"","android":"https://downloads.example/mtgram.apk"}"""
        feed.routes["/mtgram/desktop.json"] = Loopback.Reply(release.toByteArray())
        feed.routes["/mtgram.apk"] = Loopback.Reply(apk)
    }

    private fun check() {
        rule.onNodeWithText("Настройки").performClick()
        rule.onNodeWithText("Проверить обновления").performClick()
    }

    /** A newer version is served and the settings button's check offers it. */
    private fun offered() {
        offer()
        check()
        rule.waitForText("Доступна версия 9.9.9.")
    }

    private fun startedIntent(): Intent {
        // peek leaves the queue untouched while waiting; once one activity is there, it is taken.
        rule.waitUntil(15_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        return shadowOf(rule.activity).nextStartedActivity
    }

    @Test
    fun newerVersionIsOffered() {
        offered()
        rule.onNodeWithText("Обновить").assertExists()
        rule.onNodeWithText("Подключение").performClick()
        rule.onNodeWithText("Доступна версия 9.9.9").assertExists()
    }

    @Test
    fun sameVersionIsTheLatest() {
        offer("1.0.0")
        check()
        rule.waitForText("Установлена последняя версия.")
    }

    @Test
    fun failedCheckSaysSo() {
        // Status 0 makes the server close the connection unanswered, so the check must fail.
        feed.routes["/mtgram/desktop.json"] = Loopback.Reply(ByteArray(0), 0)
        check()
        rule.waitForText("Не удалось проверить обновление. Попробуйте ещё раз.")
    }

    @Test
    fun downloadEndsInTheInstaller() {
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
        offered()
        rule.onNodeWithText("Обновить").performClick()
        // With install permission granted, the downloaded APK in the cache is opened through the
        // app's content URI; the next test shows the settings route taken without it.
        val install = startedIntent()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://ltd.gramtools.mtgram.files/cache/mtgram-update.apk", install.dataString)
    }

    @Test
    fun installWithoutPermissionOpensUnknownSources() {
        offered()
        rule.onNodeWithText("Обновить").performClick()
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", startedIntent().action)
    }

    @Test
    fun laterKeepsTheBannerAwayForThatVersion() {
        offered()
        rule.onNodeWithText("Подключение").performClick()
        rule.onNodeWithText("Позже").performClick()
        rule.onNodeWithText("Доступна версия 9.9.9").assertDoesNotExist()
        rule.activityRule.scenario.recreate()
        // Recreation repeats the launch check, which finds 9.9.9 again. The banner still stays
        // hidden, so the postponement outlives the activity.
        rule.waitUntil(15_000) { rule.activity.updateOffer.value != null }
        rule.onNodeWithText("Доступна версия 9.9.9").assertDoesNotExist()
    }

    @Test
    fun feedAndVersionRules() {
        assertNull(AppUpdate.parse("{"))
        assertNull(AppUpdate.parse("""{"notes":"x"}"""))
        // parse gives null for broken JSON or a missing version, and it trims the version. newer
        // ignores a leading v and counts an extra fourth part as newer. A longer but lower version
        // is not newer, and neither is a -beta on an equal number.
        assertEquals(AppUpdate.Release("2.0", "n", "a"), AppUpdate.parse("""{"version":" 2.0 ","notes":"n","android":"a"}"""))
        assertTrue(AppUpdate.newer("v1.2.0", "1.1.9"))
        assertFalse(AppUpdate.newer("1.2.0-beta", "1.2"))
        assertTrue(AppUpdate.newer("1.2.0.1", "1.2"))
        assertFalse(AppUpdate.newer("1.1", "1.1.1"))
    }

    @Test
    fun downloadRefusesAndDeletesWhatIsNoApk() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val output = File(context.cacheDir, "mtgram-update.apk")
        feed.routes["/small.apk"] = Loopback.Reply("PK".toByteArray())
        feed.routes["/zeros.apk"] = Loopback.Reply(ByteArray(150_000))
        feed.routes["/mtgram.apk"] = Loopback.Reply(apk)
        // The keys host resolves to this same server on 443, which does serve an APK at that path,
        // so that refusal rests on the host alone. The small body lacks the size, and the zeros
        // lack the PK start.
        for (url in listOf("http://downloads.example/mtgram.apk", "https://keys.example/mtgram.apk",
                "https://downloads.example/small.apk", "https://downloads.example/zeros.apk")) {
            assertThrows(IllegalStateException::class.java) { AppUpdate.download(context, url, "test") }
            // Every refusal must also leave nothing at the output path.
            assertFalse(output.exists())
        }
    }

    companion object {
        val feed by lazy { Loopback(443) }

        /** Large enough and starting with "PK", as download's check asks of an APK. */
        val apk = ByteArray(150_000).also { it[0] = 'P'.code.toByte(); it[1] = 'K'.code.toByte() }
    }
}
