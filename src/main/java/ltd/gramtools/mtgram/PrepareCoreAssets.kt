package ltd.gramtools.mtgram

import android.content.Context

import java.io.File

import renmeria.Renmeria

/** Copies the core's bundled assets, if any, into filesDir and points the core at that folder. */
internal fun Context.prepareCoreAssets() {
    val folder = File(filesDir, "core").apply { mkdirs() }
    for (name in assets.list("core").orEmpty()) {
        val target = File(folder, name)
        if (!target.exists()) assets.open("core/$name").use { input -> target.outputStream().use { input.copyTo(it) } }
    }
    Renmeria.setAssets(folder.absolutePath)
}
