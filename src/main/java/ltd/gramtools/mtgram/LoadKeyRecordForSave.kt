/*
 * Same KeyClient fetch as the refresh loader; only the name differs.
 */
package ltd.gramtools.mtgram

import android.content.Context

internal suspend fun Context.loadKeyRecordForSave(url: String): KeyRecord = KeyClient.fetch(this, url)
