// Stand-in for the catalog backend that data/ApiClient.kt calls: a small in-memory HTTP server
// on 127.0.0.1 for the tests and the start example; not part of the app.
// Everything is kept in memory and every answer is computed from the requests received before.
package com.fenririx.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets.UTF_8
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors

object BackendStub {
    private const val PROP = "fenririx.apiBaseUrl"
    private const val JSON_TYPE = "application/json; charset=utf-8"

    /** While true every request's connection is closed without an answer (a network failure for the client). */
    @Volatile var offline: Boolean = false

    /** Reports received, as (appId, reason) pairs, for tests to check. */
    val reports: List<Pair<String, String>> get() = synchronized(this) { reportList.toList() }

    private class ApiError(val status: Int, message: String) : Exception(message)
    private class Reply(val status: Int, val body: ByteArray?, val type: String = JSON_TYPE)

    private data class User(
        val id: String, var email: String, var password: String,
        var displayName: String, var handle: String, var bio: String = "",
    )

    private data class App(
        val id: String, val seq: Long, val ownerId: String, val slug: String, val createdAt: String,
        var name: String = "", var tagline: String = "", var category: String = "", var description: String = "",
        var appType: String = "android", var externalUrl: String = "",
        var packageName: String = "", var versionName: String = "", var versionCode: Int = 0,
        var iconUrl: String = "", var downloadUrl: String = "", var apkFileId: String? = null, var apkSize: Long? = null,
        var screenshots: List<String> = emptyList(), var listed: Boolean = false,
        var updatedAt: String = createdAt, var downloadCount: Long = 0,
    )

    private data class Session(
        val id: String, val appId: String, val userId: String, val kind: String,
        val filename: String, val contentType: String, val size: Long, var fileId: String? = null,
    )

    private class StoredFile(val id: String, val bytes: ByteArray, val contentType: String)

    @Volatile private var base = ""
    private val users = LinkedHashMap<String, User>()
    private val tokens = HashMap<String, String>() // token -> user id
    private val apps = LinkedHashMap<String, App>()
    private val sessions = HashMap<String, Session>()
    private val files = HashMap<String, StoredFile>()
    private val reportList = mutableListOf<Pair<String, String>>()
    private val counters = HashMap<Char, Int>()
    private var appSeq = 0L

    /** Starts the server once (idempotent) on 127.0.0.1, ephemeral port, and returns its base URL like "http://127.0.0.1:PORT". */
    fun start(): String = synchronized(System.getProperties()) { // one lock shared by every class loader
        System.getProperty(PROP)?.let { return it }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
        server.createContext("/") { handle(it) }
        // The dispatcher thread inherits daemon status from the thread that starts it: keep it from holding the JVM open.
        Thread { server.start() }.apply { isDaemon = true; start(); join() }
        base = "http://127.0.0.1:${server.address.port}"
        System.setProperty(PROP, base)
        base
    }

    // ---- plumbing ----

    private fun handle(ex: HttpExchange) {
        try {
            if (offline) return // closed in finally, before any header: the client sees an IOException
            val reply = try {
                val raw = ex.requestBody.readBytes()
                synchronized(this) { route(ex, raw) }
            } catch (e: ApiError) {
                errorReply(e.status, e.message ?: "Error")
            } catch (e: Exception) {
                errorReply(500, "Internal error: ${e.javaClass.simpleName}")
            }
            val body = reply.body
            if (body == null) {
                ex.sendResponseHeaders(reply.status, -1)
            } else {
                ex.responseHeaders.set("Content-Type", reply.type)
                ex.sendResponseHeaders(reply.status, if (body.isEmpty()) -1 else body.size.toLong())
                ex.responseBody.write(body)
            }
        } catch (_: Exception) {
            // the client went away; nothing left to do
        } finally {
            ex.close()
        }
    }

    private fun ok(json: JSONObject) = Reply(200, json.toString().toByteArray(UTF_8))
    private fun errorReply(status: Int, message: String) =
        Reply(status, JSONObject().put("error", JSONObject().put("message", message)).toString().toByteArray(UTF_8))

    private fun parseBody(raw: ByteArray): JSONObject {
        val text = String(raw, UTF_8)
        if (text.isBlank()) return JSONObject()
        return try { JSONObject(text) } catch (e: Exception) { throw ApiError(400, "The request body is not valid JSON") }
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            val kv = it.split('=', limit = 2)
            URLDecoder.decode(kv[0], UTF_8) to URLDecoder.decode(kv.getOrElse(1) { "" }, UTF_8)
        }

    /** A string field, trimmed; "" when absent or null. */
    private fun str(j: JSONObject, key: String) = if (!j.has(key) || j.isNull(key)) "" else j.optString(key).trim()

    private fun nextId(prefix: Char): String = "$prefix" + counters.merge(prefix, 1, Int::plus)
    private fun now() = Instant.now().toString()
    private fun fileUrl(fileId: String) = "$base/v1/files/$fileId"

    private fun auth(ex: HttpExchange): Pair<String, User> {
        val header = ex.requestHeaders.getFirst("Authorization") ?: ""
        val token = if (header.startsWith("Bearer ", ignoreCase = true)) header.substring(7).trim() else ""
        val user = tokens[token]?.let { users[it] } ?: throw ApiError(401, "Please sign in again")
        return token to user
    }

    // ---- routing ----

    private fun route(ex: HttpExchange, raw: ByteArray): Reply {
        val m = ex.requestMethod.uppercase()
        val s = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }
            .map { URLDecoder.decode(it.replace("+", "%2B"), UTF_8) }
        fun at(method: String, vararg p: String) =
            m == method && p.size == s.size && p.indices.all { p[it] == "*" || p[it] == s[it] }
        val json by lazy { parseBody(raw) }
        val me by lazy { auth(ex).second }
        return when {
            at("POST", "v1", "auth", "register") -> register(json)
            at("POST", "v1", "auth", "login") -> login(json)
            at("GET", "v1", "auth", "me") -> ok(JSONObject().put("user", userJson(me)))
            at("POST", "v1", "auth", "logout") -> { tokens.remove(auth(ex).first); ok(JSONObject()) }
            at("GET", "v1", "apps") -> listApps(query(ex))
            at("GET", "v1", "me", "apps") -> ok(JSONObject().put("items", summaries(apps.values.filter { it.ownerId == me.id })))
            at("GET", "v1", "apps", "*") -> ok(detail(apps.values.find { it.slug == s[2] } ?: throw ApiError(404, "App not found")))
            at("GET", "v1", "developers", "*") -> developer(s[2])
            at("POST", "v1", "apps") -> createApp(me, json)
            at("PATCH", "v1", "apps", "*") -> ownedApp(s[2], me).let { applyFields(it, json); it.updatedAt = now(); ok(detail(it)) }
            at("DELETE", "v1", "apps", "*") -> { apps.remove(ownedApp(s[2], me).id); Reply(204, null) }
            at("POST", "v1", "apps", "*", "upload-session") -> uploadSession(ownedApp(s[2], me), me, json)
            at("PUT", "v1", "uploads", "*") -> upload(ex, s[2], me, raw)
            at("POST", "v1", "apps", "*", "complete-upload") -> completeUpload(ownedApp(s[2], me), json)
            at("POST", "v1", "apps", "*", "report") -> report(s[2], me, json)
            at("GET", "v1", "files", "*") -> download(s[2])
            else -> throw ApiError(404, "Not found: ${ex.requestMethod} ${ex.requestURI.rawPath}")
        }
    }

    // ---- accounts ----

    private fun userJson(u: User) = JSONObject().put("id", u.id).put("email", u.email)
        .put("display_name", u.displayName).put("handle", u.handle).put("bio", u.bio)

    private fun session(u: User): Reply {
        val token = UUID.randomUUID().toString()
        tokens[token] = u.id
        return ok(JSONObject().put("token", token).put("user", userJson(u)))
    }

    private fun register(j: JSONObject): Reply {
        val email = str(j, "email")
        val password = if (j.isNull("password")) "" else j.optString("password")
        val displayName = str(j, "displayName")
        val handle = str(j, "handle")
        if (email.isEmpty() || password.isBlank() || displayName.isEmpty() || handle.isEmpty())
            throw ApiError(400, "Email, password, name and handle are all required")
        if (users.values.any { it.email.equals(email, ignoreCase = true) }) throw ApiError(409, "This email is already registered")
        if (users.values.any { it.handle.equals(handle, ignoreCase = true) }) throw ApiError(409, "This handle is already taken")
        val user = User(nextId('u'), email, password, displayName, handle)
        users[user.id] = user
        return session(user)
    }

    private fun login(j: JSONObject): Reply {
        val email = str(j, "email")
        val password = if (j.isNull("password")) "" else j.optString("password")
        val user = users.values.find { it.email.equals(email, ignoreCase = true) && it.password == password }
            ?: throw ApiError(401, "Wrong email or password")
        return session(user)
    }

    // ---- catalog ----

    private fun summary(a: App): JSONObject {
        val dev = users.getValue(a.ownerId)
        return JSONObject().put("id", a.id).put("slug", a.slug).put("name", a.name).put("tagline", a.tagline)
            .put("category", a.category).put("packageName", a.packageName).put("versionName", a.versionName)
            .put("versionCode", a.versionCode).put("iconUrl", a.iconUrl).put("downloadUrl", a.downloadUrl)
            .put("appType", a.appType).put("externalUrl", a.externalUrl).put("updatedAt", a.updatedAt)
            .put("downloadCount", a.downloadCount)
            .put("developer", JSONObject().put("displayName", dev.displayName).put("handle", dev.handle))
    }

    private fun detail(a: App): JSONObject {
        val shots = JSONArray()
        a.screenshots.forEach { shots.put(it) }
        val out = summary(a).put("description", a.description).put("screenshots", shots)
            .put("shareUrl", "$base/apps/${a.slug}").put("apkSize", a.apkSize ?: JSONObject.NULL).put("createdAt", a.createdAt)
        out.getJSONObject("developer").put("bio", users.getValue(a.ownerId).bio)
        return out
    }

    private fun summaries(list: Collection<App>): JSONArray {
        val arr = JSONArray()
        list.sortedByDescending { it.seq }.forEach { arr.put(summary(it)) }
        return arr
    }

    private fun listApps(q: Map<String, String>): Reply {
        val text = q["q"].orEmpty().trim()
        val category = q["category"].orEmpty().trim()
        val limit = q["limit"]?.trim()?.toIntOrNull()?.coerceAtLeast(0) ?: 30
        val offset = q["offset"]?.trim()?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val found = apps.values.filter {
            it.listed && (category.isEmpty() || it.category.equals(category, ignoreCase = true)) &&
                (text.isEmpty() || it.name.contains(text, ignoreCase = true) || it.tagline.contains(text, ignoreCase = true))
        }.sortedByDescending { it.seq }.drop(offset).take(limit)
        return ok(JSONObject().put("items", summaries(found)))
    }

    private fun developer(handle: String): Reply {
        val dev = users.values.find { it.handle.equals(handle, ignoreCase = true) } ?: throw ApiError(404, "Developer not found")
        val info = JSONObject().put("display_name", dev.displayName).put("handle", dev.handle).put("bio", dev.bio)
        return ok(JSONObject().put("developer", info).put("apps", summaries(apps.values.filter { it.ownerId == dev.id && it.listed })))
    }

    // ---- publishing ----

    private fun isLinkType(type: String) = type.trim().lowercase() in setOf("ios", "website")

    /** Validates the fields present in [j] against the app's resulting state, then stores them. */
    private fun applyFields(a: App, j: JSONObject, check: (type: String) -> Unit = {}) {
        fun pick(key: String, current: String) = if (j.has(key)) str(j, key) else current
        val name = pick("name", a.name)
        if (name.isEmpty()) throw ApiError(400, "The name is required")
        val type = pick("appType", a.appType).ifEmpty { "android" }
        val link = pick("externalUrl", a.externalUrl)
        if (isLinkType(type) && !link.startsWith("https://")) throw ApiError(400, "The link must start with https://")
        check(type)
        a.name = name; a.appType = type; a.externalUrl = link
        a.tagline = pick("tagline", a.tagline)
        a.category = pick("category", a.category)
        a.description = pick("description", a.description)
        a.packageName = pick("packageName", a.packageName)
        a.versionName = pick("versionName", a.versionName)
        if (j.has("versionCode")) a.versionCode = j.optInt("versionCode", 0)
    }

    private fun uniqueSlug(name: String): String {
        val root = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "app" }
        var slug = root
        var n = 1
        while (apps.values.any { it.slug == slug }) slug = "$root-${++n}"
        return slug
    }

    private fun createApp(me: User, j: JSONObject): Reply {
        val draft = App(id = "", seq = 0, ownerId = me.id, slug = "", createdAt = now())
        applyFields(draft, j) // validates before any id or slug is taken
        val app = draft.copy(id = nextId('a'), seq = ++appSeq, slug = uniqueSlug(draft.name))
        apps[app.id] = app
        return ok(JSONObject().put("app", detail(app)))
    }

    private fun ownedApp(id: String, me: User): App {
        val app = apps[id] ?: throw ApiError(404, "App not found")
        if (app.ownerId != me.id) throw ApiError(403, "This app belongs to another developer")
        return app
    }

    private fun uploadSession(app: App, me: User, j: JSONObject): Reply {
        val kind = str(j, "kind").lowercase()
        if (kind !in setOf("icon", "screenshot", "apk")) throw ApiError(400, "Unknown upload kind: $kind")
        val contentType = str(j, "contentType").ifEmpty { "application/octet-stream" }
        val sess = Session(nextId('s'), app.id, me.id, kind, str(j, "filename"), contentType, j.optLong("size", 0))
        sessions[sess.id] = sess
        return ok(JSONObject().put("id", sess.id).put("kind", kind).put("uploadUrl", "$base/v1/uploads/${sess.id}")
            .put("expiresAt", Instant.now().plusSeconds(3600).toString()))
    }

    private fun upload(ex: HttpExchange, sessionId: String, me: User, raw: ByteArray): Reply {
        val sess = sessions[sessionId] ?: throw ApiError(404, "Upload session not found")
        if (sess.userId != me.id) throw ApiError(403, "This upload belongs to another user")
        val header = ex.requestHeaders.getFirst("Content-Type")?.trim().orEmpty()
        val type = if (header.isEmpty() || header.startsWith("application/x-www-form-urlencoded")) sess.contentType else header
        val file = StoredFile(nextId('f'), raw, type)
        files[file.id] = file
        sess.fileId = file.id
        return ok(JSONObject())
    }

    private fun completeUpload(app: App, j: JSONObject): Reply {
        var icon: String? = null
        var apk: StoredFile? = null
        val shots = mutableListOf<String>()
        val list = j.optJSONArray("sessions") ?: JSONArray()
        for (i in 0 until list.length()) {
            val id = str(list.getJSONObject(i), "id")
            val sess = sessions[id]?.takeIf { it.appId == app.id } ?: throw ApiError(400, "Unknown upload $id")
            val file = sess.fileId?.let { files[it] } ?: throw ApiError(400, "Upload $id has no file yet")
            when (sess.kind) {
                "icon" -> icon = fileUrl(file.id)
                "screenshot" -> shots += fileUrl(file.id)
                "apk" -> apk = file
            }
        }
        applyFields(app, j) { type ->
            if ((icon ?: app.iconUrl).isEmpty()) throw ApiError(400, "An icon is required")
            if (!isLinkType(type) && apk == null && app.apkFileId == null) throw ApiError(400, "An APK is required")
        }
        icon?.let { app.iconUrl = it }
        if (shots.isNotEmpty()) app.screenshots = shots
        apk?.let { app.apkFileId = it.id; app.downloadUrl = fileUrl(it.id); app.apkSize = it.bytes.size.toLong() }
        app.listed = true
        app.updatedAt = now()
        return ok(detail(app))
    }

    private fun report(appId: String, me: User, j: JSONObject): Reply {
        val reason = str(j, "reason")
        if (reason.isEmpty()) throw ApiError(400, "Please give a reason")
        val app = apps[appId] ?: throw ApiError(404, "App not found")
        reportList += app.id to reason
        return ok(JSONObject())
    }

    private fun download(fileId: String): Reply {
        val file = files[fileId] ?: throw ApiError(404, "File not found")
        apps.values.filter { it.apkFileId == file.id }.forEach { it.downloadCount++ }
        return Reply(200, file.bytes, file.contentType)
    }
}
