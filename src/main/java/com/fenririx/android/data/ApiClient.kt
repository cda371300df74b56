/*
 * A blocking HTTP client for an app catalogue backend, covering accounts, browsing, developer
 * pages, app editing, file uploads and reports. JSON calls go through request, which attaches the
 * bearer token from SecureTokenStore and turns any non-2xx status into an ApiException carrying
 * the server's message. Register and login save the returned token, restoreSession reuses it, and
 * logout or a rejected token clears it. Uploading needs three calls in order: createUploadSession
 * gets a URL, uploadFile PUTs the bytes there, and completeUpload passes the session ids back with
 * the package and version fields.
 */
package com.fenririx.android.data

import android.content.Context
import android.net.Uri
import com.fenririx.android.BuildConfig
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class ApiClient(context: Context) {
    private val tokenStore = SecureTokenStore(context)
    private val baseUrl = BuildConfig.API_BASE_URL.trimEnd('/')

    /**
     * Sends one request and returns the parsed body, or throws ApiException for any status outside
     * 200 to 299.
     */
    private fun request(method: String, path: String, body: JSONObject? = null): JSONObject {
        val connection = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 60_000
            setRequestProperty("Accept", "application/json")
            // The Authorization header is sent only while a token is stored, so calls before login
            // go out anonymously.
            tokenStore.getToken()?.let { setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                // The body is written only after every header is set, because writing to
                // outputStream starts the request.
                outputStream.use { it.write(body.toString().toByteArray()) }
            }
        }
        // Reading responseCode waits for the server's reply, and the connection is disconnected
        // after the body is read.
        val statusCode = connection.responseCode
        // Error statuses must be read from errorStream, which may be null, so a missing stream
        // yields empty text.
        val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        connection.disconnect()
        // An empty or blank body becomes an empty object, so calls such as DELETE that return
        // nothing still succeed, while a non-JSON body makes JSONObject throw.
        val json = if (text.isBlank()) JSONObject() else JSONObject(text)
        if (statusCode !in 200..299) {
            // If the body has no error object, a fixed fallback message is used instead.
            val message = json.optJSONObject("error")?.optString("message") ?: "请求失败"
            throw ApiException(statusCode, message)
        }
        return json
    }

    /**
     * The snake_case key display_name is used when present, otherwise displayName, and missing
     * fields become empty strings.
     */
    private fun parseUser(json: JSONObject) = User(
        id = json.optString("id"),
        email = json.optString("email"),
        displayName = json.optString("display_name", json.optString("displayName")),
        handle = json.optString("handle"),
        bio = json.optString("bio")
    )

    /**
     * A missing developer object gives empty names, blank icon or external URLs become null,
     * missing numbers become 0, and appType defaults to "android".
     */
    private fun parseSummary(json: JSONObject): AppSummary {
        val developer = json.optJSONObject("developer") ?: JSONObject()
        return AppSummary(
            json.optString("id"), json.optString("slug"), json.optString("name"),
            json.optString("tagline"), json.optString("category"), json.optString("packageName"),
            json.optString("versionName"), json.optString("iconUrl").takeIf { it.isNotBlank() },
            developer.optString("displayName"), developer.optString("handle"),
            json.optString("updatedAt"), json.optInt("downloadCount"), json.optInt("versionCode"),
            json.optString("downloadUrl"), json.optString("appType", "android"),
            json.optString("externalUrl").takeIf { it.isNotBlank() }
        )
    }

    private fun parseDetail(json: JSONObject): AppDetail {
        val developer = json.optJSONObject("developer") ?: JSONObject()
        val screenshotsJson = json.optJSONArray("screenshots") ?: JSONArray()
        // Blank screenshot entries are dropped, so the list holds only non-empty URLs.
        val screenshots = (0 until screenshotsJson.length()).mapNotNull {
            screenshotsJson.optString(it).takeIf(String::isNotBlank)
        }
        return AppDetail(
            json.optString("id"), json.optString("slug"), json.optString("name"),
            json.optString("tagline"), json.optString("description"), json.optString("category"),
            json.optString("packageName"), json.optString("versionName"), json.optInt("versionCode"),
            json.optString("iconUrl").takeIf { it.isNotBlank() }, screenshots,
            json.optString("downloadUrl"), json.optString("shareUrl"),
            if (json.isNull("apkSize")) null else json.optLong("apkSize"),
            json.optString("createdAt"), json.optString("updatedAt"),
            DeveloperProfile(developer.optString("displayName"), developer.optString("handle"), developer.optString("bio")),
            json.optString("appType", "android"), json.optString("externalUrl").takeIf { it.isNotBlank() }
        )
    }

    fun register(email: String, password: String, displayName: String, handle: String): User {
        val body = JSONObject()
            .put("email", email)
            .put("password", password)
            .put("displayName", displayName)
            .put("handle", handle)
        val json = request("POST", "/v1/auth/register", body)
        // The token is stored before the user is parsed, so a response without a user object still
        // leaves the session saved.
        tokenStore.setToken(json.optString("token"))
        return parseUser(json.getJSONObject("user"))
    }

    fun login(email: String, password: String): User {
        val body = JSONObject().put("email", email).put("password", password)
        val json = request("POST", "/v1/auth/login", body)
        tokenStore.setToken(json.optString("token"))
        return parseUser(json.getJSONObject("user"))
    }

    fun restoreSession(): User? {
        // With no stored token there is no request at all, so a signed-out start makes no network
        // call.
        if (tokenStore.getToken().isNullOrBlank()) return null
        return try {
            parseUser(request("GET", "/v1/auth/me").getJSONObject("user"))
        } catch (exception: ApiException) {
            // Status codes 401 to 403 mean the stored token is no longer accepted
            if (exception.statusCode in 401 until 404) {
                // Only an auth rejection discards the token; other ApiExceptions are rethrown, and
                // network errors are not caught here, so the token is kept for a retry.
                tokenStore.clear()
                null
            } else throw exception
        }
    }

    fun logout() {
        // The local token is cleared in finally, so the user is signed out even if the server call
        // fails.
        try { request("POST", "/v1/auth/logout") } finally { tokenStore.clear() }
    }

    fun listApps(query: String = "", category: String = "", limit: Int = 30, offset: Int = 0): List<AppSummary> {
        val parts = mutableListOf<String>()
        if (query.isNotBlank()) parts += "q=" + Uri.encode(query)
        if (category.isNotBlank()) parts += "category=" + Uri.encode(category)
        // The limit is clamped, so 100 becomes 50 and 0 becomes 1, and a negative offset becomes
        // 0.
        parts += "limit=${limit.coerceIn(1, 50)}"
        parts += "offset=${offset.coerceAtLeast(0)}"
        // For example, query "maps" with no category gives "?q=maps&limit=30&offset=0".
        val suffix = if (parts.isEmpty()) "" else "?" + parts.joinToString("&")
        val json = request("GET", "/v1/apps$suffix")
        val items = json.optJSONArray("items") ?: JSONArray()
        return (0 until items.length()).map { parseSummary(items.getJSONObject(it)) }
    }

    fun listMyApps(): List<AppSummary> {
        val json = request("GET", "/v1/me/apps")
        val items = json.optJSONArray("items") ?: JSONArray()
        return (0 until items.length()).map { parseSummary(items.getJSONObject(it)) }
    }

    /**
     * The slug is encoded so characters such as "/" or "?" stay inside one path segment.
     */
    fun getApp(slug: String): AppDetail = parseDetail(request("GET", "/v1/apps/" + Uri.encode(slug)))

    fun getDeveloper(handle: String): Pair<DeveloperProfile, List<AppSummary>> {
        val json = request("GET", "/v1/developers/" + Uri.encode(handle))
        val developer = json.getJSONObject("developer")
        val items = json.optJSONArray("apps") ?: JSONArray()
        return DeveloperProfile(developer.optString("display_name", developer.optString("displayName")), developer.optString("handle"), developer.optString("bio")) to
            (0 until items.length()).map { parseSummary(items.getJSONObject(it)) }
    }

    /**
     * The create response wraps the new app in an "app" object, unlike updateApp, which parses the
     * top-level object.
     */
    fun createApp(data: EditorData): AppDetail = parseDetail(request("POST", "/v1/apps", JSONObject()
        .put("name", data.name)
        .put("tagline", data.tagline)
        .put("category", data.category)
        .put("appType", data.appType)
        .put("externalUrl", data.externalUrl)
        .put("packageName", data.packageName)
        .put("versionName", data.versionName)
        .put("versionCode", data.versionCode)
    ).getJSONObject("app"))

    fun updateApp(id: String, data: EditorData): AppDetail = parseDetail(request("PATCH", "/v1/apps/" + Uri.encode(id), JSONObject()
        .put("name", data.name)
        .put("tagline", data.tagline)
        .put("category", data.category)
        .put("appType", data.appType)
        .put("externalUrl", data.externalUrl)
        .put("packageName", data.packageName)
        .put("versionName", data.versionName)
        .put("versionCode", data.versionCode)
    ))

    fun deleteApp(id: String) {
        request("DELETE", "/v1/apps/" + Uri.encode(id))
    }

    /**
     * The returned session's uploadUrl is the target of uploadFile, and its id and kind are later
     * passed to completeUpload.
     */
    fun createUploadSession(appId: String, kind: String, filename: String, contentType: String, size: Long): UploadSession {
        val json = request("POST", "/v1/apps/${Uri.encode(appId)}/upload-session", JSONObject()
            .put("kind", kind)
            .put("filename", filename)
            .put("contentType", contentType)
            .put("size", size)
        )
        return UploadSession(
            json.optString("id"), json.optString("kind"), json.optString("uploadUrl"), json.optString("expiresAt")
        )
    }

    fun uploadFile(session: UploadSession, file: File, contentType: String, onProgress: (Int) -> Unit) {
        val totalBytes = file.length()
        val uploadUrl = URL(session.uploadUrl)
        val connection = (uploadUrl.openConnection() as HttpURLConnection).apply {
            requestMethod = "PUT"
            doOutput = true
            connectTimeout = 15_000
            readTimeout = 120_000
            setRequestProperty("Content-Type", contentType)
            // The token is sent only when the upload URL has the API's host, so upload URLs on
            // other hosts never receive it.
            if (uploadUrl.host == URL(baseUrl).host) {
                tokenStore.getToken()?.let { setRequestProperty("Authorization", "Bearer $it") }
            }
            // Fixed-length streaming sends the file as it is read rather than buffering it all in
            // memory first.
            if (totalBytes >= 0) setFixedLengthStreamingMode(totalBytes)
        }
        var writtenBytes = 0L
        FileInputStream(file).use { input ->
            connection.outputStream.use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var read: Int
                while (input.read(buffer).also { read = it } >= 0) {
                    if (read == 0) continue
                    output.write(buffer, 0, read)
                    writtenBytes += read
                    // Progress is a whole percentage, so 512 of 2048 bytes reports 25, and a
                    // zero-length file reports nothing inside the loop.
                    if (totalBytes > 0) onProgress((writtenBytes * 100 / totalBytes).toInt().coerceIn(0, 100))
                }
            }
        }
        val statusCode = connection.responseCode
        if (statusCode !in 200..299) {
            val errorText = connection.errorStream?.bufferedReader()?.use { it.readText() }
            // The error body may be empty or not JSON, so parsing failures fall back to a fixed
            // message instead of throwing.
            val message = runCatching {
                JSONObject(errorText.orEmpty()).optJSONObject("error")?.optString("message")
            }.getOrNull()
            throw ApiException(statusCode, message?.takeIf(String::isNotBlank) ?: "文件上传失败")
        }
        connection.disconnect()
        // A final 100 is always reported, including for empty files that never reported progress
        // inside the loop.
        onProgress(100)
    }

    fun completeUpload(appId: String, sessions: List<UploadSession>, data: EditorData): AppDetail {
        // Only each session's id and kind are sent, and their order follows the given list.
        val sessionsJson = sessions.map {
            JSONObject().put("id", it.id).put("kind", it.kind)
        }
        return parseDetail(request("POST", "/v1/apps/${Uri.encode(appId)}/complete-upload", JSONObject()
            .put("sessions", JSONArray(sessionsJson))
            .put("packageName", data.packageName)
            .put("versionName", data.versionName)
            .put("versionCode", data.versionCode)
            .put("appType", data.appType)
            .put("externalUrl", data.externalUrl)
        ))
    }

    fun report(appId: String, reason: String) {
        request("POST", "/v1/apps/${Uri.encode(appId)}/report", JSONObject().put("reason", reason))
    }
}
