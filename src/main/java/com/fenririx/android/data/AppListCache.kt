/*
 * Caches pages of app summaries in private shared preferences, one entry per query, category and
 * page. write stores the summaries as a JSON array with a save time under a hashed key, and read
 * rebuilds the list from that same key, so both rely on key deriving it identically.
 */
package com.fenririx.android.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

class AppListCache(context: Context) {
    /**
     * One preferences file holds every cached page; nothing in this class removes entries.
     */
    private val preferences = context.getSharedPreferences("fenririx_app_list_cache", Context.MODE_PRIVATE)

    /**
     * Returns null when no entry exists for this combination or its text fails to parse; a missing
     * items array yields an empty list.
     */
    fun read(query: String, category: String, page: Int): CachedAppList? {
        val raw = preferences.getString(key(query, category, page), null) ?: return null
        // Any JSON error, such as a non-object array element, drops the whole entry instead of
        // returning a partial list.
        return runCatching {
            val json = JSONObject(raw)
            val array = json.optJSONArray("items") ?: JSONArray()
            CachedAppList(
                items = buildList {
                    for (index in 0 until array.length()) {
                        add(parseSummary(array.getJSONObject(index)))
                    }
                },
                savedAt = json.optLong("savedAt"),
            )
        }.getOrNull()
    }

    /**
     * Overwrites any entry for the same query, category and page, stamping it with the current
     * time in milliseconds.
     */
    fun write(query: String, category: String, page: Int, items: List<AppSummary>) {
        val array = JSONArray()
        items.forEach { app -> array.put(encodeSummary(app)) }
        // apply() changes the in-memory preferences at once and saves to disk in the background.
        preferences.edit()
            .putString(
                key(query, category, page),
                JSONObject()
                    .put("savedAt", System.currentTimeMillis())
                    .put("items", array)
                    .toString(),
            )
            .apply()
    }

    private fun key(query: String, category: String, page: Int): String {
        // Trimming makes " games " and "games" share an entry; the NUL separator keeps ("ab","c")
        // and ("a","bc") apart.
        val raw = listOf(query.trim(), category.trim(), page.toString()).joinToString("\u0000")
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        // Each of the 32 digest bytes becomes two lowercase hex digits, so every key is "apps_"
        // plus 64 characters.
        return "apps_" + digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Null URLs are stored as JSONObject.NULL so the key stays present for parseSummary to read
     * back as null.
     */
    private fun encodeSummary(app: AppSummary): JSONObject =
        JSONObject()
            .put("id", app.id)
            .put("slug", app.slug)
            .put("name", app.name)
            .put("tagline", app.tagline)
            .put("category", app.category)
            .put("packageName", app.packageName)
            .put("versionName", app.versionName)
            .put("iconUrl", app.iconUrl ?: JSONObject.NULL)
            .put("developerName", app.developerName)
            .put("developerHandle", app.developerHandle)
            .put("updatedAt", app.updatedAt)
            .put("downloadCount", app.downloadCount)
            .put("versionCode", app.versionCode)
            .put("downloadUrl", app.downloadUrl)
            .put("appType", app.appType)
            .put("externalUrl", app.externalUrl ?: JSONObject.NULL)

    /**
     * Missing fields fall back to empty strings and zero, a missing appType to "android", and a
     * blank URL to null.
     */
    private fun parseSummary(json: JSONObject): AppSummary =
        AppSummary(
            id = json.optString("id"),
            slug = json.optString("slug"),
            name = json.optString("name"),
            tagline = json.optString("tagline"),
            category = json.optString("category"),
            packageName = json.optString("packageName"),
            versionName = json.optString("versionName"),
            // A stored JSON null reads back as the text "null", so it is checked separately.
            iconUrl = json.optString("iconUrl").takeIf { it.isNotBlank() && !json.isNull("iconUrl") },
            developerName = json.optString("developerName"),
            developerHandle = json.optString("developerHandle"),
            updatedAt = json.optString("updatedAt"),
            downloadCount = json.optInt("downloadCount"),
            versionCode = json.optInt("versionCode"),
            downloadUrl = json.optString("downloadUrl"),
            appType = json.optString("appType", "android"),
            externalUrl = json.optString("externalUrl").takeIf { it.isNotBlank() && !json.isNull("externalUrl") },
        )
}
