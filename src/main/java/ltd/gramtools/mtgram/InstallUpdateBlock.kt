/*
 * Runs one install attempt. It first resets progress and switches to tab 0. It then obtains the
 * package file and passes it to AppUpdate.install if the app may request package installs;
 * otherwise it opens the system permission screen through the supplied launcher. The file is kept
 * in savedFile, so a later attempt reuses it instead of downloading again, and any exception
 * clears it. Progress updates come from readyDownloadBlock, and finally always clears the busy
 * flag.
 */
package ltd.gramtools.mtgram

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.provider.Settings

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Downloads the offered release (or reuses an earlier download) and hands it to the system installer.
internal suspend fun installUpdateBlock(
    context: Context,
    installPermission: ManagedActivityResultLauncher<Intent, ActivityResult>,
    updateBusy: MutableState<Boolean>,
    progressFraction: MutableState<Float?>,
    progressText: MutableState<String>,
    updateDetail: MutableState<String>,
    updateBanner: MutableState<Boolean>,
    selectedTab: MutableIntState,
    savedFile: MutableState<File?>,
    current: AppUpdate.Release,
    signedVersion: String,
    mainThread: Handler,
) {
    setUpdateBusy(updateBusy, true)
    // A null fraction means no known ratio until a progress callback reports a positive total.
    setProgressRatio(progressFraction, null)
    setProgressText(progressText, "Подключение…")
    setUpdateDetail(updateDetail, "Загрузка…")
    setBanner(updateBanner, true)
    setTab(selectedTab, 0)
    try {
        // Only an existing file longer than 100_000 bytes is reused. A missing or smaller file
        // triggers a fresh download.
        val existing = getSavedFile(savedFile)
        val prepared =
            if (existing != null && existing.exists() && existing.length() > 100_000L) existing
            else withContext(Dispatchers.IO) {
                readyDownloadBlock(
                    context,
                    current,
                    signedVersion,
                    mainThread,
                    progressText,
                    progressFraction,
                    updateDetail
                )
            }
        // Saved before the permission check, so a retry after granting permission installs this
        // same file.
        setSavedFile(savedFile, prepared)
        if (context.packageManager.canRequestPackageInstalls()) {
            AppUpdate.install(context, prepared)
            setUpdateDetail(
                updateDetail,
                "Подтвердите установку в следующем окне."
            )
            setProgressRatio(progressFraction, null)
            setBanner(updateBanner, false)
            // The finally block still runs after this return and clears the busy flag.
            return
        }
        setUpdateDetail(
            updateDetail,
            "Разрешите установку из этого приложения, затем нажмите «Обновиться» ещё раз."
        )
        // Opens the unknown-sources settings for this package. The launcher's callback handles the
        // result, and busy is cleared without waiting for it.
        installPermission.launch(
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}")
            )
        )
    } catch (e: Exception) {
        // Download/install failed — reset so the next tap starts fresh.
        setSavedFile(savedFile, null)
        setProgressRatio(progressFraction, null)
        setProgressText(progressText, "Не удалось скачать обновление.")
        setUpdateDetail(updateDetail, "Не удалось скачать обновление.")
    } finally {
        setUpdateBusy(updateBusy, false)
    }
}
