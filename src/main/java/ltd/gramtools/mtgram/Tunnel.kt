package ltd.gramtools.mtgram

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import java.io.File

/** Thin control surface over [TunnelService] for the rest of the app. */
object Tunnel {

    /** Saves the config and starts the tunnel service in the foreground. */
    fun start(context: Context, config: String) {
        // The service reads this file on its worker thread, so it must be written before the
        // intent goes out.
        File(context.filesDir, "active.json").writeText(config)
        val intent = Intent(context, TunnelService::class.java).setAction(TunnelService.ACTION_START)
        ContextCompat.startForegroundService(context, intent)
    }

    fun stop(context: Context) {
        val intent = Intent(context, TunnelService::class.java).setAction(TunnelService.ACTION_STOP)
        // A stop needs no foreground promotion, so a plain start is enough.
        context.startService(intent)
    }
}
