/*
 * Shared Robolectric harness for the UI tests. The companion's init installs the keystore and HTTP
 * stubs and starts the backend once per JVM, so every test talks to one shared backend. Tests seed
 * data through ApiClient first, then launch MainActivity with start(). Every launched scenario is
 * closed after the test. Waits pump the main looper so background results reach the screen, and
 * they print the screen's texts when they time out.
 */
package com.fenririx.android

import android.app.Application
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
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
import kotlin.io.path.createTempDirectory
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity against the backend stand-in; helpers seed data through the app's own ApiClient. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    /**
     * The rule launches no activity itself, so tests can seed the backend before calling start().
     */
    @get:Rule val rule = createEmptyComposeRule()

    val app: Application get() = ApplicationProvider.getApplicationContext()

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    /**
     * Every launched scenario is recorded so closeActivities can close it after the test.
     */
    fun start(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    @After fun closeActivities() = scenarios.forEach { it.close() }

    /** Robolectric makes a new Application per test; lifecycle's factory keeps the first one in a static. */
    @Before fun forgetEarlierApplication() =
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }

    /**
     * The text can match anywhere inside a node's text, and the wait gives up after timeout
     * milliseconds.
     */
    fun waitText(text: String, timeout: Long = 10_000) = waitFor(timeout) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Scrolls the screen's vertical list to the item with text; fails when there is none. */
    fun scrollTo(text: String) = scrollTo(hasText(text))

    /**
     * onNode expects exactly one node with a vertical scroll range, so a screen with two vertical
     * scrollers fails here.
     */
    fun scrollTo(matcher: SemanticsMatcher) =
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToNode(matcher)

    /**
     * Retries the scroll until the item exists, for lists that fill in after a background load.
     */
    fun waitInList(text: String) = waitFor { runCatching { scrollTo(text) }.isSuccess }

    /** Waits for condition, running what other threads posted to the main looper meanwhile. */
    fun waitFor(timeout: Long = 10_000, condition: () -> Boolean) = try {
        // Idling the main looper on each poll runs work posted from background threads, so loaded
        // data reaches the composition.
        rule.waitUntil(timeout) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    } catch (error: Throwable) {
        // What the screen shows, to tell why the wait failed.
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { printTexts(it) }
        // The original failure is rethrown after the texts are printed.
        throw error
    }

    private fun printTexts(node: SemanticsNode) {
        // Nodes without text are skipped; a node's Text value is a list and is printed as one
        // line.
        node.config.getOrElseNullable(SemanticsProperties.Text) { null }?.let { println("screen: $it") }
        node.children.forEach { printTexts(it) }
    }

    /** A unique word, so tests sharing the one backend don't see each other's data. */
    fun unique(prefix: String) = "$prefix${System.nanoTime().toString(36)}${counter.incrementAndGet()}"

    /** Registers a developer through ApiClient; the token stays stored, so the app starts signed in. */
    fun signUp(handle: String = unique("dev")): ApiClient =
        ApiClient(app).also { it.register("$handle@mail.test", "secret1", "Dev $handle", handle) }

    /** Publishes an app with an icon and a screenshot: a website, or an Android app when an APK is given. */
    fun publish(
        api: ApiClient, name: String, category: String = "Tools", apk: File? = null,
        type: String = if (apk == null) "website" else "android", packageName: String = "", versionCode: Int = 1
    ): AppDetail {
        // A website or iOS entry gets an https link at example.org/<name>; an Android entry with
        // an APK gets an empty link.
        val data = EditorData(name, "$name tagline", category, packageName, "1.0", versionCode, type, if (apk == null) "https://example.org/$name" else "")
        val created = api.createApp(data)
        // The same small file is used as both icon and screenshot, and it is rewritten in the
        // cache directory on every call.
        val image = File(app.cacheDir, "image.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // listOfNotNull drops the APK pair when there is none. Each remaining file gets an upload
        // session and is then uploaded, ignoring progress.
        val sessions = listOfNotNull("icon" to image, "screenshot" to image, apk?.let { "apk" to it }).map { (kind, f) ->
            api.createUploadSession(created.id, kind, f.name, "application/octet-stream", f.length()).also { api.uploadFile(it, f, "application/octet-stream") {} }
        }
        // Completion sends every session with the same data and returns the resulting detail.
        return api.completeUpload(created.id, sessions, data)
    }

    /** A real APK with just a manifest, packed by Debian's aapt. */
    fun apk(packageName: String, versionCode: Int): File {
        // Each call works in a new temporary directory, so APKs from different calls never
        // overwrite each other.
        val dir = createTempDirectory("apk").toFile()
        val manifest = File(dir, "AndroidManifest.xml")
        manifest.writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$packageName" android:versionCode="$versionCode" android:versionName="$versionCode.0"/>""")
        val out = File(dir, "$packageName.apk")
        // Needs aapt on the PATH and the framework resources at this path. inheritIO shows aapt's
        // output in the test log.
        val aapt = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.path).inheritIO().start()
        // A non-zero exit stops the test here, before it uses an APK that was never built.
        check(aapt.waitFor() == 0) { "aapt failed" }
        return out
    }

    companion object {
        /**
         * The counter keeps two words distinct even when System.nanoTime repeats.
         */
        private val counter = AtomicInteger()

        /**
         * This runs once, when the class is first used, so every test shares one backend. That is
         * why unique words are needed.
         */
        init {
            AndroidKeyStoreStub.install()
            DeviceHttpStub.install()
            BackendStub.start()
        }
    }
}
