/*
 * Checks a JSON release feed for a newer version, downloads an update APK into the cache directory
 * and hands it to the system installer through a FileProvider URI. A caller compares the release
 * from fetch with version using newer, then passes a download URL to download and the returned
 * file to install. Both network paths use open, follow redirects and check the final host.
 * download also enforces a size cap and an archive signature, and deletes its file on failure.
 */
package ltd.gramtools.mtgram

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Update feed + download + FileProvider install. */
object AppUpdate {
    const val feed = "https://downloads.example/mtgram/desktop.json"

    data class Release(val version: String, val notes: String, val android: String)

    /**
     * A missing versionName is reported as 1.0.0; API 33 and later need the flags overload of
     * getPackageInfo.
     */
    fun version(context: Context): String =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.packageManager.getPackageInfo(
                context.packageName, PackageManager.PackageInfoFlags.of(0),
            )
        else
            @Suppress("DEPRECATION") context.packageManager.getPackageInfo(context.packageName, 0)
        ).versionName ?: "1.0.0"

    fun agent(version: String) = "MtGram/$version (Android)"

    /** Parses the feed JSON; null when it is invalid or has no version. */
    fun parse(json: String): Release? {
        val root = try {
            JSONObject(json)
        } catch (_: Exception) {
            return null
        }
        val version = root.optString("version").trim()
        if (version.isEmpty()) return null
        return Release(version, root.optString("notes").trim(), root.optString("android").trim())
    }

    /**
     * Pads the shorter segment list with zeros: "v1.10" against "1.9.3" compares [1, 10] with [1,
     * 9, 3] and is newer at the second segment, while "1.2" against "1.2.0" ties and returns
     * false.
     */
    fun newer(latest: String, current: String): Boolean {
        val left = parts(latest)
        val right = parts(current)
        for (index in 0 until maxOf(left.size, right.size)) {
            val a = left.getOrElse(index) { 0 }
            val b = right.getOrElse(index) { 0 }
            if (a != b) return a > b
        }
        return false
    }

    /**
     * Throws on a non-2xx status or when a redirect leads to another host; returns null only when
     * the body is not a usable release.
     */
    fun fetch(userAgent: String): Release? {
        val connection = open(feed, userAgent)
        return try {
            if (connection.responseCode !in 200..299) error("")
            // connection.url is read after the response, so it names the host the redirects ended
            // on.
            if (!connection.url.host.equals("downloads.example", ignoreCase = true)) error("")
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            parse(body)
        } finally {
            connection.disconnect()
        }
    }

    /** Downloads, sanity-checks, overwrites cacheDir/mtgram-update.apk. */
    fun download(
        context: Context, url: String, userAgent: String,
        onProgress: ((done: Long, total: Long, bps: Double) -> Unit)? = null,
    ): File {
        if (!url.startsWith("https://")) error("")
        val connection = open(url, userAgent)
        val output = File(context.cacheDir, "mtgram-update.apk")
        try {
            if (connection.responseCode !in 200..299) error("")
            if (!allowed(connection.url.host)) error("")
            // An unknown length (-1) becomes 0, which callers see as an unknown total.
            val total = connection.contentLengthLong.coerceAtLeast(0)
            // The 250 MiB cap is checked before each chunk is written, so an oversized file is
            // never completed.
            val cap = 250L * 1024 * 1024
            connection.inputStream.use { input ->
                output.outputStream().use { out ->
                    val buffer = ByteArray(256 * 1024)
                    var done = 0L
                    val started = System.nanoTime()
                    var lastUiUpdate = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        done += read
                        if (done > cap) error("")
                        out.write(buffer, 0, read)
                        // Progress is reported at most once every 120 ms.
                        val now = System.nanoTime()
                        // Elapsed time is floored at 0.2 s: 1,000,000 bytes after 0.05 s reports
                        // 5,000,000 B/s, not 20,000,000.
                        if (onProgress != null && now - lastUiUpdate > 120_000_000L) {
                            lastUiUpdate = now
                            onProgress(
                                done, total,
                                done / ((now - started) / 1e9).coerceAtLeast(0.2),
                            )
                        }
                    }
                    onProgress?.invoke(
                        done, total,
                        done / (((System.nanoTime() - started) / 1e9).coerceAtLeast(0.2)),
                    )
                }
            }
            // Prove it is a ZIP archive (APKs are) and large enough to be one,
            // or fail instead of launching an install that cannot succeed.
            if (output.length() < 100_000L || !apk(output)) {
                output.delete()
                error("")
            }
            return output
        } catch (error: Exception) {
            // Every failure deletes the partial file before rethrowing, including the cap and the
            // checks above.
            output.delete()
            throw error
        } finally {
            connection.disconnect()
        }
    }

    fun install(context: Context, file: File) {
        // The authority must match this app's declared FileProvider, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        // NEW_TASK allows a non-activity context to start the installer, and the read grant lets
        // the installer open the content URI.
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }

    private fun open(url: String, userAgent: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = true
            connectTimeout = 15_000
            readTimeout = 120_000
            setRequestProperty("User-Agent", userAgent)
        }

    /**
     * The match is case-insensitive; the suffix accepts subdomains of githubusercontent.com but
     * not the bare domain.
     */
    private fun allowed(host: String): Boolean {
        val value = host.lowercase()
        return value == "downloads.example" || value == "github.com" ||
            value.endsWith(".githubusercontent.com")
    }

    private fun apk(file: File): Boolean {
        val magic = ByteArray(4)
        return file.inputStream().use { it.read(magic) == 4 &&
            magic[0] == 0x50.toByte() && magic[1] == 0x4B.toByte() } // "PK" — a ZIP.
    }

    /**
     * "v1..2-rc1" becomes [1, 2], and a non-numeric segment counts as 0.
     */
    private fun parts(version: String): List<Int> {
        val clean = version.trim().trimStart('v', 'V')
        return clean.substringBefore('-').split('.')
            .filter(String::isNotEmpty)
            .map { it.toIntOrNull() ?: 0 }
    }
}
