package ltd.gramtools.mtgram

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log

import androidx.core.app.NotificationCompat

import hev.htproxy.TProxyService

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

import renmeria.Renmeria

/**
 * Foreground VPN service.
 *
 * Brings up the Go core to expose a SOCKS5 inbound on loopback, then hands a
 * tun interface to the TProxy engine, which forwards device traffic into that
 * SOCKS inbound.
 *
 * Starts are generation-numbered: the native core and the TProxy engine are
 * process-wide singletons, so a previous tunnel being torn down must never be
 * able to tear down one that was raised after it. A superseded (or stopped)
 * start simply no-ops instead of attaching a native engine to a VPN interface
 * it does not own.
 */
class TunnelService : VpnService() {

    private var tun: ParcelFileDescriptor? = null
    /**
     * A single thread runs bringUp and stopAll one at a time, in submission order, off the main
     * thread.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Bumped by every start, stop and revoke. Queued work with an older generation returns without
     * touching the native singletons.
     */
    private val session = AtomicInteger()
    private val gate = Any()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            // Bumping here makes any still-queued bringUp see itself superseded.
            val generation = session.incrementAndGet()
            worker.execute { stopAll(generation) }
            return START_NOT_STICKY
        }
        val generation = session.incrementAndGet()
        // Runs before returning, because a startForegroundService caller requires startForeground
        // promptly. Any non-stop action, including a null intent, lands here.
        startForegroundOngoing()
        worker.execute { bringUp(generation) }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        // The system has withdrawn the VPN, so teardown is queued exactly like a user stop.
        val generation = session.incrementAndGet()
        worker.execute { stopAll(generation) }
        super.onRevoke()
    }

    override fun onDestroy() {
        // Already-queued tasks still finish; no new ones are accepted.
        worker.shutdown()
        super.onDestroy()
    }

    private fun bringUp(generation: Int) {
        synchronized(gate) {
            if (session.get() != generation) return // a newer start owns the tunnel now
            try {
                // A missing file throws and ends in the catch below as a Failed phase.
                val config = File(filesDir, "active.json").readText()
                if (config.isBlank()) {
                    fail(generation, "Нет конфигурации выбранного сервера")
                    return
                }
                prepareCoreAssets()
                if (session.get() != generation) return
                // A non-empty result is an error message; null or empty means the core started.
                val core = Renmeria.start(config)
                if (session.get() != generation) return // a stop landed mid-start: do not run headless
                if (!core.isNullOrEmpty()) {
                    fail(generation, core)
                    return
                }

                // Reuse the interface if one is already open.
                if (tun == null) {
                    // IPv6 is an enhancement, not a requirement: a device/ROM that
                    // refuses ::/0 must still get a working IPv4 tunnel.
                    val fd = establishTunnel() ?: run {
                        if (session.get() != generation) return
                        fail(generation, "Система не открыла подключение")
                        return
                    }
                    // This descriptor is not yet in tun, so release would never close it; close it
                    // here.
                    if (session.get() != generation) { fd.close(); return }
                    // Stored before TProxy starts, so a failure below lets release close it.
                    tun = fd
                    val cfg = writeTunnelConfig()
                    // The port 10808 in this config must match the SOCKS inbound the core exposes
                    // on loopback.
                    if (!TProxyService.TProxyStartService(cfg, fd.fd)) {
                        fail(generation, "Не удалось направить трафик")
                        return
                    }
                }

                if (session.get() != generation) return // raced with a stop: leave nothing running
                running = true
                TunnelBus.phase.value = TunnelBus.Phase.Up
            } catch (e: Exception) {
                Log.e(TAG, "bringUp", e)
                if (session.get() == generation) {
                    fail(generation, e.message ?: "Не удалось запустить подключение")
                }
            }
        }
    }

    /** Stops everything for [generation] — unless a newer start already took over. */
    private fun stopAll(generation: Int) {
        synchronized(gate) {
            if (session.get() != generation) return
            release()
            TunnelBus.phase.value = TunnelBus.Phase.Idle
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * Every call here is made inside bringUp, which already holds gate. The generation check stops
     * a stale attempt from publishing Failed over newer state.
     */
    private fun fail(generation: Int, message: String) {
        if (session.get() != generation) return
        release()
        TunnelBus.phase.value = TunnelBus.Phase.Failed(message)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun release() {
        // Each native call is wrapped on its own, so one throwing does not skip the rest. The
        // order is engine, then interface, then core.
        runCatching { if (TProxyService.TProxyIsRunning()) TProxyService.TProxyStopService() }
        runCatching { tun?.close() }
        tun = null
        runCatching { Renmeria.stop() }
        running = false
    }

    /** Opens the tun with IPv6 when the device accepts it, IPv4-only otherwise. */
    private fun establishTunnel(): ParcelFileDescriptor? = try {
        // A rejected IPv6 address or route throws, so retry IPv4-only. A null result is not
        // retried.
        establish(ipv6 = true)
    } catch (_: Exception) {
        establish(ipv6 = false)
    }

    private fun establish(ipv6: Boolean): ParcelFileDescriptor? {
        val builder = Builder()
            .setSession("MtGram Connect")
            .setMtu(1500)
            .addAddress("198.18.0.1", 32)
            .addRoute("0.0.0.0", 0)
            .addDnsServer("77.88.8.8")
            .addDnsServer("1.1.1.1")
        if (ipv6) {
            builder.addAddress("fd6e:a81b:704f:1211::1", 64)
                .addRoute("::", 0)
                .addDnsServer("2606:4700:4700::1111")
        }
        // Keep our own process out of the tunnel so we do not loop.
        builder.addDisallowedApplication(packageName)
        // setMetered exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)
        builder.setBlocking(false)
        return builder.establish()
    }

    /** Writes the TProxy YAML config and returns its path. */
    private fun writeTunnelConfig(): String {
        val cfg = File(filesDir, "hev.yml")
        // The MTU and addresses must match those given to the Builder in establish.
        cfg.writeText(
            """
            tunnel:
              mtu: 1500
              ipv4: 198.18.0.1
              ipv6: 'fd6e:a81b:704f:1211::1'
            socks5:
              port: 10808
              address: 127.0.0.1
              udp: 'udp'
            misc:
              log-level: warn
            """.trimIndent()
        )
        return cfg.absolutePath
    }

    private fun startForegroundOngoing() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Подключение", NotificationManager.IMPORTANCE_LOW).apply {
                setShowBadge(false)
            }
        )
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("MtGram Connect")
            .setContentText("Подключено")
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // From API 34 a foreground service start must name a service type.
            startForeground(NOTICE, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTICE, notification)
        }
    }

    companion object {
        const val ACTION_START = "ltd.gramtools.mtgram.START"
        const val ACTION_STOP = "ltd.gramtools.mtgram.STOP"
        private const val CHANNEL = "link"
        private const val NOTICE = 7
        private const val TAG = "MtGram"

        /**
         * Written on the worker thread and read from other threads, hence volatile.
         */
        @Volatile
        var running: Boolean = false
    }
}
