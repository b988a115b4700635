/*
 * Suspending fetch of a KeyRecord from url via KeyClient, using this Context.
 */
package ltd.gramtools.mtgram

import android.content.Context

internal suspend fun Context.loadKeyRecordForRefresh(url: String): KeyRecord = KeyClient.fetch(this, url)
