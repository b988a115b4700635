/*
 * Drives TunnelService directly and reads the shared TunnelBus phase to check three things: how a
 * start fails on a missing, blank or refused config, that start then stop clear both the service's
 * and TProxy's running flags, and how ServerNode and ServerProbe read a label or an outbound. Each
 * service test writes the config file with config() first, then sends one command through
 * command() and asserts on the phase it leads to.
 */
package ltd.gramtools.mtgram

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import hev.htproxy.TProxyService
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import renmeria.Renmeria

/** TunnelService's rules, ServerNode's badge and title, and ServerProbe's endpoints. */
@RunWith(RobolectricTestRunner::class)
class ConnectRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Built and created once per test instance, so every command of a test reaches this same
     * service object.
     */
    private val service = Robolectric.buildService(TunnelService::class.java).create()

    @Before
    fun idle() {
        // TunnelBus.phase outlives a test, so without this reset command() could wait on a phase
        // left behind by an earlier test.
        TunnelBus.phase.value = TunnelBus.Phase.Idle
    }

    private fun command(action: String): TunnelBus.Phase {
        val before = TunnelBus.phase.value
        service.get().onStartCommand(Intent(action), 0, 1)
        // Polls every 10 ms for up to ten seconds, which also covers a phase set after
        // onStartCommand returns. Because the check uses ==, a new phase equal to the old one only
        // comes back at the deadline, and a timeout returns the unchanged phase for the assertion
        // to reject.
        val deadline = System.currentTimeMillis() + 10_000
        while (TunnelBus.phase.value == before && System.currentTimeMillis() < deadline) Thread.sleep(10)
        return TunnelBus.phase.value
    }

    private fun config(text: String) = File(context.filesDir, "active.json").writeText(text)

    @Test
    fun missingBlankOrRefusedConfigFails() {
        // No config has been written yet in this test, so even the first start must fail.
        assertTrue(command(TunnelService.ACTION_START) is TunnelBus.Phase.Failed)
        config(" ")
        assertEquals("Нет конфигурации выбранного сервера", (command(TunnelService.ACTION_START) as TunnelBus.Phase.Failed).message)
        config("vless://not-json")
        // The failure message must equal, word for word, what Renmeria.start returns for the same
        // text.
        assertEquals(Renmeria.start("vless://not-json"), (command(TunnelService.ACTION_START) as TunnelBus.Phase.Failed).message)
        assertFalse(TunnelService.running)
    }

    @Test
    fun stopAfterStartEndsIdle() {
        config(profile("Berlin"))
        assertEquals(TunnelBus.Phase.Up, command(TunnelService.ACTION_START))
        assertTrue(TunnelService.running && TProxyService.TProxyIsRunning())
        assertEquals(TunnelBus.Phase.Idle, command(TunnelService.ACTION_STOP))
        assertFalse(TunnelService.running || TProxyService.TProxyIsRunning())
    }

    @Test
    fun badgeAndTitleFollowTheLabel() {
        // A label reading Auto gets the lightning badge even behind a flag. A flag with a name
        // gives the flag and the trimmed name, a lone flag is also the title, and a blank label
        // falls back to the globe and the default title.
        val auto = ServerNode("🇩🇪 Auto", "", "")
        assertEquals(listOf("⚡", "Auto"), listOf(auto.badge, auto.title))
        val flag = ServerNode(" 🇩🇪 Berlin ", "", "")
        assertEquals(listOf("🇩🇪", "Berlin"), listOf(flag.badge, flag.title))
        assertEquals("🇩🇪", ServerNode("🇩🇪", "", "").title)
        val blank = ServerNode(" ", "", "")
        assertEquals(listOf("🌐", "Сервер"), listOf(blank.badge, blank.title))
    }

    @Test
    fun probeReachesTheEndpointOfEachForm() {
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { open ->
            val peer = """{"address":"127.0.0.1","port":${open.localPort}}"""
            // Freedom comes first and has no endpoint, so each case also shows that measure moves
            // on to the next outbound. Vless reads vnext, trojan reads servers and socks reads the
            // settings object itself, while hysteria, a peer without a port and a bare link all
            // give null.
            fun outbound(protocol: String, settings: String) = """{"outbounds":[{"protocol":"freedom"},{"protocol":"$protocol","settings":$settings}]}"""
            assertNotNull(ServerProbe.measure(outbound("vless", """{"vnext":[$peer]}""")))
            assertNotNull(ServerProbe.measure(outbound("trojan", """{"servers":[$peer]}""")))
            assertNotNull(ServerProbe.measure(outbound("socks", peer)))
            assertNull(ServerProbe.measure(outbound("hysteria", peer)))
            assertNull(ServerProbe.measure(outbound("vless", """{"vnext":[{"address":"127.0.0.1"}]}""")))
            assertNull(ServerProbe.measure("vless://127.0.0.1:${open.localPort}"))
        }
    }
}
