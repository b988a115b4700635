/*
 * Downloads the release's android link, using a user agent built from signedVersion, and returns
 * the resulting file. Each progress callback builds its caption and fraction in place. It then
 * posts only the state writes through mainThread, so the holders are updated on that handler's
 * thread.
 */
package ltd.gramtools.mtgram

import android.content.Context
import android.os.Handler

import androidx.compose.runtime.MutableState

import java.io.File

internal suspend fun readyDownloadBlock(
    context: Context,
    current: AppUpdate.Release,
    signedVersion: String,
    mainThread: Handler,
    progressText: MutableState<String>,
    progressFraction: MutableState<Float?>,
    updateDetail: MutableState<String>,
): File {
    return AppUpdate.download(
        context,
        current.android,
        AppUpdate.agent(signedVersion)
    ) { bytes, total, speed ->
        val text = progressCaption(bytes, total, speed)
        // With 250 of 1000 bytes the fraction is 0.25. A total of zero or below gives null, and
        // the clamp keeps overshoot at 1.
        val fraction =
            if (total > 0) (bytes.toFloat() / total).coerceIn(0f, 1f) else null
        mainThread.post {
            setProgressText(progressText, text)
            setProgressRatio(progressFraction, fraction)
            setUpdateDetail(updateDetail, text)
        }
    }
}
