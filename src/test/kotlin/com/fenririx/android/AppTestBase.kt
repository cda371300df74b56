package com.fenririx.android

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fenririx.android.data.ApiClient
import com.fenririx.android.data.AppDetail
import com.fenririx.android.data.EditorData
import com.fenririx.stubs.AndroidKeyStoreStub
import com.fenririx.stubs.BackendStub
import com.fenririx.stubs.DeviceHttpStub
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts MainActivity against the backend stand-in; helpers seed data through the app's own ApiClient. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    @get:Rule val rule = createEmptyComposeRule()

    val app: Application get() = ApplicationProvider.getApplicationContext()

    fun start(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    fun waitText(text: String, timeout: Long = 10_000) =
        rule.waitUntil(timeout) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** A unique word, so tests sharing the one backend don't see each other's data. */
    fun unique(prefix: String) = "$prefix${System.nanoTime().toString(36)}${counter.incrementAndGet()}"

    /** Registers a developer through ApiClient; the token stays stored, so the app starts signed in. */
    fun signUp(handle: String = unique("dev")): ApiClient =
        ApiClient(app).also { it.register("$handle@mail.test", "secret1", "Dev $handle", handle) }

    fun file(name: String, bytes: ByteArray): File = File(app.cacheDir, name).apply { writeBytes(bytes) }

    /** Publishes a website app with an icon, or an Android app with the given APK. */
    fun publish(api: ApiClient, name: String, category: String = "Tools", apk: File? = null): AppDetail {
        val data = EditorData(name, "$name tagline", category, "", "1.0", 1, if (apk == null) "website" else "android", if (apk == null) "https://example.org/$name" else "")
        val created = api.createApp(data)
        val sessions = listOfNotNull("icon" to file("icon.png", byteArrayOf(1, 2, 3)), apk?.let { "apk" to it }).map { (kind, f) ->
            api.createUploadSession(created.id, kind, f.name, "application/octet-stream", f.length()).also { api.uploadFile(it, f, "application/octet-stream") {} }
        }
        return api.completeUpload(created.id, sessions, data)
    }

    companion object {
        private val counter = AtomicInteger()

        init {
            AndroidKeyStoreStub.install()
            DeviceHttpStub.install()
            BackendStub.start()
        }
    }
}
