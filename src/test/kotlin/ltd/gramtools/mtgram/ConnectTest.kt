/*
 * Runs MainActivity in Compose against subscription lines served from the shared loopback server,
 * and checks the connect page end to end. Robolectric only queues the services an app starts, so
 * deliver() hands each queued intent to one TunnelService. connect() chains the steps in the order
 * the app needs: add a key, open the connect page, press connect, grant VPN consent, deliver, then
 * wait for the connected label.
 */
package ltd.gramtools.mtgram

import android.app.Activity
import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import renmeria.Renmeria

/** Choosing a server, its latency, connecting, disconnecting and the traffic, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Kept across deliver() calls, so a later stop reaches the same service that handled the
     * start.
     */
    private var service: ServiceController<TunnelService>? = null

    @Before
    fun idle() {
        TunnelBus.phase.value = TunnelBus.Phase.Idle
    }

    private fun addServers(vararg lines: String) {
        // The lines, joined by newlines, form the subscription body. Each call overwrites this
        // route, and the wait for one key assumes the test had none stored before.
        KeysTest.keys.routes["/sub/connect"] = Loopback.Reply(lines.joinToString("\n").toByteArray())
        rule.addKey(KeysTest.keys.url("/sub/connect"))
        rule.waitForText("Ключей: 1")
    }

    /** Hands the intents that the app started to TunnelService, as the system does. */
    private fun deliver() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        while (true) {
            // Drains the started-service queue. The first intent also builds and creates the
            // service; later ones only reach onStartCommand, always with start id 1.
            val intent = shadowOf(app).nextStartedService ?: return
            val controller = service ?: Robolectric.buildService(TunnelService::class.java, intent).create().also { service = it }
            controller.get().onStartCommand(intent, 0, 1)
        }
    }

    private fun connect() {
        addServers(profile("🇩🇪 Berlin"))
        rule.onNodeWithText("Подключение").performClick()
        rule.onNodeWithText("Подключить").performClick()
        // The person allows the VPN in the system's consent dialog.
        val consent = shadowOf(rule.activity).nextStartedActivityForResult
        // deliver() runs only after this result is handed back, so it finds whatever the app
        // started in answer to the consent.
        shadowOf(rule.activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        deliver()
        rule.waitForText("Подключено")
    }

    @Test
    fun firstScreenIsTheConnectPage() {
        rule.onNodeWithText("Добавьте ключ в настройках").assertExists()
        rule.onNodeWithText("Подключить").assertExists()
    }

    @Test
    fun tappedServerIsChosen() {
        addServers(profile("🇩🇪 Berlin"), profile("🇫🇮 Helsinki"))
        rule.onNodeWithText("Helsinki").performClick()
        rule.onNodeWithText("Подключение").performClick()
        rule.onNodeWithText("Helsinki").assertExists()
        rule.onNodeWithText("Berlin").assertDoesNotExist()
    }

    @Test
    fun latencyIsShownForAnOpenPortAndADashForAClosedOne() {
        // Bound and closed at once, so its port is one with no listener, while the open socket
        // stays up for the whole block.
        val closed = ServerSocket(0).use { it.localPort }
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { open ->
            addServers(profile("Open", open.localPort), profile("Closed", closed))
            rule.waitForText(" мс")
            rule.waitForText("—")
        }
    }

    @Test
    fun connectReachesUpWithItsNotification() {
        connect()
        val notification = shadowOf(service!!.get()).lastForegroundNotification
        assertEquals(R.drawable.ic_stat, notification.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun trafficIsShownWhileRunning() {
        connect()
        // The expected text comes from calling Renmeria.traffic() here and is matched as a
        // substring.
        rule.waitForText(Renmeria.traffic())
    }

    @Test
    fun disconnectReturnsToIdle() {
        connect()
        // Tapping the connected label sends the stop, which deliver() passes to the service
        // already built by connect().
        rule.onNodeWithText("Подключено").performClick()
        deliver()
        rule.waitForText("Подключить")
        assertEquals(TunnelBus.Phase.Idle, TunnelBus.phase.value)
    }
}
