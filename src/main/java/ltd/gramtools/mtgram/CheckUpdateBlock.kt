/*
 * Checks for a newer release and writes the outcome into Compose state holders. The fetch runs on
 * the IO dispatcher. Each result path then sets the offer, title, banner and detail together, so
 * they never disagree. The quiet flag hides the progress, "up to date" and failure messages, but
 * never the message that announces an available version.
 */
package ltd.gramtools.mtgram

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Looks up the latest release and offers it when it is newer than the installed version.
internal suspend fun checkUpdateBlock(
    quiet: Boolean,
    signedVersion: String,
    context: Context,
    updateBusy: MutableState<Boolean>,
    updateDetail: MutableState<String>,
    updateOffer: MutableState<AppUpdate.Release?>,
    updateTitle: MutableState<String>,
    updateBanner: MutableState<Boolean>,
) {
    // Raised before any work. The outer finally lowers it on every exit, including the early
    // return after a failed fetch.
    setUpdateBusy(updateBusy, true)
    if (!quiet) setUpdateDetail(
        updateDetail,
        "Проверяю обновления…"
    )
    try {
        // The nested try keeps fetch failures apart from failures while judging the result, though
        // both end in the same reset state.
        val release = try {
            withContext(Dispatchers.IO) { fetchRelease(signedVersion) }
        } catch (e: Exception) {
            setOffer(updateOffer, null)
            setBanner(updateBanner, false)
            setUpdateTitle(updateTitle, "Проверить обновления")
            if (!quiet) {
                setUpdateDetail(
                    updateDetail,
                    "Не удалось проверить обновление. Попробуйте ещё раз."
                )
            }
            return
        }

        try {
            // An empty string stands in for a missing release, so the https check fails instead of
            // throwing.
            val androidUrl = release?.android ?: ""
            // An offer is made only when a release exists, AppUpdate.newer reports its version
            // newer than signedVersion, and its android link uses https. An equal or older version
            // counts as up to date.
            if (release == null || !AppUpdate.newer(
                    release.version,
                    signedVersion
                ) || !androidUrl.startsWith("https://")
            ) {
                setOffer(updateOffer, null)
                setBanner(updateBanner, false)
                setUpdateTitle(updateTitle, "Проверить обновления")
                if (!quiet) setUpdateDetail(
                    updateDetail,
                    "Установлена последняя версия."
                )
            } else {
                setOffer(updateOffer, release)
                setUpdateTitle(updateTitle, "Обновить")
                setUpdateDetail(
                    updateDetail,
                    "Доступна версия ${release.version}."
                )
                val preference = context.getSharedPreferences("mtgram", Context.MODE_PRIVATE)
                val postponed = preference.getString("update-later", "")
                // Manual checks always show the banner. Quiet checks show it only when the stored
                // "update-later" value differs from this version. If it matches, the banner is
                // left as it was, not set false.
                if (!quiet || postponed != release.version) setBanner(
                    updateBanner,
                    true
                )
            }
        } catch (e: Exception) {
            // Catches exceptions thrown by AppUpdate.newer or the preference read.
            setOffer(updateOffer, null)
            setBanner(updateBanner, false)
            setUpdateTitle(updateTitle, "Проверить обновления")
            if (!quiet) {
                setUpdateDetail(
                    updateDetail,
                    "Не удалось проверить обновление. Попробуйте ещё раз."
                )
            }
        }
    } finally {
        setUpdateBusy(updateBusy, false)
    }
}
