// The start example: starts the app as MainActivity under Robolectric (the host), against the
// backend stand-in, and prints what the home screen shows. Not a test; run it alone with
// `mvn test -Dtest=StartExample` (see README).
package com.fenririx.android

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fenririx.android.data.ApiClient
import com.fenririx.android.data.EditorData
import com.fenririx.stubs.AndroidKeyStoreStub
import com.fenririx.stubs.BackendStub
import com.fenririx.stubs.DeviceHttpStub
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartExample {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        AndroidKeyStoreStub.install()
        DeviceHttpStub.install()
        println("Backend stand-in at ${BackendStub.start()}")
        // One developer publishes one website app, then signs out, so the app starts signed out.
        val api = ApiClient(ApplicationProvider.getApplicationContext())
        api.register("demo@mail.test", "demo-password", "Demo Developer", "demo")
        val data = EditorData("Demo Notes", "Notes that sync", "Tools", "", "1.0", 1, "website", "https://example.org/notes")
        val app = api.createApp(data)
        val icon = File.createTempFile("icon", ".png").apply { writeBytes(byteArrayOf(1)) }
        val session = api.createUploadSession(app.id, "icon", icon.name, "image/png", icon.length())
        api.uploadFile(session, icon, "image/png") {}
        api.completeUpload(app.id, listOf(session), data)
        api.logout()

        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Demo Notes").fetchSemanticsNodes().isNotEmpty() }
            println("The home screen shows:")
            rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { print(it) }
        }
    }

    private fun print(node: SemanticsNode) {
        val texts = node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } +
            node.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() }.map { "[$it]" }
        if (texts.isNotEmpty()) println("  " + texts.joinToString(" | "))
        node.children.forEach { print(it) }
    }
}
