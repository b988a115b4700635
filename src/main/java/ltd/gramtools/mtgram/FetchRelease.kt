/*
 * Fetches an AppUpdate release for an agent built from version, or null.
 */
package ltd.gramtools.mtgram

internal suspend fun fetchRelease(version: String): AppUpdate.Release? = AppUpdate.fetch(AppUpdate.agent(version))
