/*
 * Suspending wrapper that simply runs prepareCoreAssets on this Context.
 */
package ltd.gramtools.mtgram

import android.content.Context

internal suspend fun Context.prepareCoreAssetsInBackground() {
    prepareCoreAssets()
}
