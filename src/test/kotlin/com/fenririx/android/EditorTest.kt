/*
 * Drives the editor screen under Robolectric and checks the outcome through the ApiClient that
 * signUp returns. Each test signs up, opens the editor from the Mine tab, fills text fields,
 * answers file pickers and taps Save. Saving runs asynchronously, and the backend lists an app
 * only once its uploads are complete. So results are polled with waitFor instead of being read
 * right after the click.
 */
package com.fenririx.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import com.fenririx.android.data.ApiClient
import com.fenririx.android.data.AppDetail
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

class EditorTest : AppTestBase() {
    /**
     * A getter, so each use builds a new File. The relative path resolves against the working
     * directory, so the tests must run from the module directory.
     */
    private val icon get() = File("src/main/res/drawable/supermarket.png")

    /** Sets a field's text without focusing it, so no focused field scrolls itself back into view. */
    private fun type(field: String, text: String) {
        scrollTo(hasSetTextAction() and hasText(field))
        // SetText replaces the whole value, whereas performTextInput would add to it.
        rule.onNode(hasSetTextAction() and hasText(field)).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
    }

    /**
     * Fires the click handler through semantics rather than through a touch, so where the node
     * sits on screen does not matter.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    /** Taps a picker card and answers the document picker with file. */
    private fun pick(scenario: ActivityScenario<MainActivity>, card: String, file: File) {
        click(card)
        scenario.onActivity {
            // This is null if the click started no activity, and the test then fails here.
            val request = shadowOf(it).nextStartedActivityForResult
            // Replies under the launcher's request code with RESULT_OK and a file URI, as if the
            // user had picked that file.
            it.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    private fun openEditor(edit: Boolean = false): ActivityScenario<MainActivity> {
        val scenario = start()
        waitText("Category")
        rule.onNodeWithContentDescription("Mine").performClick()
        waitText("Publish app")
        // The user's apps load after the profile, so wait for their Edit button itself.
        if (edit) {
            // The lookup below fails when several nodes match, so this path assumes the signed-up
            // account owns a single app.
            waitFor { rule.onAllNodesWithContentDescription("Edit").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithContentDescription("Edit").performClick()
        } else rule.onNodeWithText("Publish app").performClick()
        return scenario
    }

    private fun fill(name: String) {
        type("App name", name)
        type("Tagline", "$name tagline")
        type("Category", "Tools")
    }

    /** Waits until the app is listed, which the backend does once its uploads are complete. */
    private fun listed(api: ApiClient, name: String) = waitFor { api.listApps(name).isNotEmpty() }

    /**
     * NATIVE graphics let Robolectric decode and encode real bitmaps.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun publishesAnAndroidAppWithItsFiles() {
        val api = signUp()
        val name = unique("Droid")
        val scenario = openEditor()
        fill(name)
        pick(scenario, "App icon *", icon)
        pick(scenario, "Product screenshots", icon)
        pick(scenario, "APK *", apk("com.example.droid", 4))
        click("Save")
        listed(api, name)
        val app = api.getApp(api.listMyApps().single().slug)
        assertEquals("com.example.droid" to 4, app.packageName to app.versionCode)
        assertEquals(1, app.screenshots.size)
        assertEquals(true, app.iconUrl != null && app.apkSize != null)
        val webp = java.net.URL(app.iconUrl).readBytes()
        // A WebP file is a RIFF container, with "RIFF" in bytes 0–3 and "WEBP" in bytes 8–11. The
        // backend stores uploads byte for byte, so this shows the app re-encoded the PNG icon
        // before uploading.
        assertEquals("RIFF" to "WEBP", String(webp, 0, 4) to String(webp, 8, 4))
    }

    @Test
    fun publishesAWebsite() {
        val api = signUp()
        val name = unique("Site")
        val scenario = openEditor()
        fill(name)
        click("Website")
        type("Website HTTPS URL", "https://example.org/site")
        pick(scenario, "App icon *", icon)
        click("Save")
        listed(api, name)
        val app = api.listMyApps().single()
        assertEquals("website" to "https://example.org/site", app.appType to app.externalUrl)
    }

    @Test
    fun newAppsNeedAnIconAndAndroidAppsAnApk() {
        signUp()
        val scenario = openEditor()
        fill(unique("Bare"))
        click("Save")
        // The icon is checked first: with neither file the icon message shows, and the APK message
        // shows only once an icon is picked.
        waitText("New apps need an icon")
        pick(scenario, "App icon *", icon)
        click("Save")
        waitText("Android apps need an APK")
    }

    /**
     * Publishes straight through the API, with version code 5 unless told otherwise.
     */
    private fun existing(api: ApiClient, versionCode: Int = 5): AppDetail =
        publish(api, unique("Kept"), apk = apk("com.example.kept", versionCode), packageName = "com.example.kept", versionCode = versionCode)

    @Test
    fun refusesAnApkOfAnotherPackage() {
        val api = signUp()
        existing(api)
        val scenario = openEditor(edit = true)
        waitText("Current APK kept")
        pick(scenario, "APK", apk("com.example.other", 6))
        click("Save")
        waitText("APK package name mismatch: this app is com.example.kept, the selected APK is com.example.other")
    }

    @Test
    fun editKeepsTheIconAndApk() {
        val api = signUp()
        val before = existing(api)
        openEditor(edit = true)
        waitText("Current icon kept")
        type("Tagline", "Now better")
        click("Save")
        waitFor { api.getApp(before.slug).tagline == "Now better" }
        val after = api.getApp(before.slug)
        // Unchanged URLs show that a text-only save neither re-uploads nor drops the stored files.
        assertEquals(before.iconUrl to before.downloadUrl, after.iconUrl to after.downloadUrl)
    }

    @Test
    fun lowerVersionCodeAsksFirst() {
        val api = signUp()
        val before = existing(api)
        val scenario = openEditor(edit = true)
        waitText("Current APK kept")
        val older = apk("com.example.kept", 3)
        pick(scenario, "APK", older)
        click("Save")
        // 3 is below the stored 5, so Save asks first. Cancel must close the prompt without
        // writing anything, as the unchanged version code confirms.
        waitText("The selected APK has version code 3, lower than the current 5")
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Save anyway").assertDoesNotExist()
        assertEquals(5, api.getApp(before.slug).versionCode)
        click("Save")
        waitText("The selected APK has version code 3")
        rule.onNodeWithText("Save anyway").performClick()
        waitFor { api.getApp(before.slug).versionCode == 3 }
    }
}
