/*
 * Tests the detail page. Each test publishes an app through the helpers, starts the activity, and
 * opens that app from the home list. The tests then check the version line and screenshot, the
 * install intent and its FileProvider content, the update offer over an older install, the store
 * link, the https-only rule, the QR dialog, the share intent, and reporting when signed in or
 * signed out. Started intents are read from Robolectric's record of started activities.
 */
package com.fenririx.android

import android.content.Intent
import android.content.pm.PackageInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.fenririx.android.data.AppDetail
import com.fenririx.stubs.BackendStub
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DetailTest : AppTestBase() {
    /** Starts the app and opens the detail of the newest app, which the test has just published. */
    private fun openDetail(detail: AppDetail) {
        start()
        // The home list loads in the background, and the new app may be off screen, so the test
        // scrolls until it appears.
        waitInList(detail.name)
        rule.onNodeWithText(detail.name).performClick()
        // The list shows the tagline too; only the loaded detail shows the version.
        waitText("Version ${detail.versionName}")
    }


    private fun started(): Intent {
        // Waits for the activity, since it is started only after work done off the main thread
        // finishes.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun showsTheDetails() {
        val handle = unique("shown")
        val detail = publish(signUp(handle), unique("Shown"))
        openDetail(detail)
        // "1.0" and "(1)" come from publish's version name and its default versionCode of 1.
        rule.onNodeWithText("Version 1.0 (1)").assertExists()
        rule.onNodeWithContentDescription("Screenshot").assertExists()
        // scrollTo fails when nothing matches, so this checks that the developer's handle is
        // shown.
        scrollTo("@$handle")
    }

    @Test
    fun downloadsTheApkAndStartsTheInstaller() {
        val apk = apk("com.example.install", 2)
        val detail = publish(signUp(), unique("Install"), apk = apk, packageName = "com.example.install", versionCode = 2)
        openDetail(detail)
        rule.onNodeWithText("Install").performClick()
        val intent = started()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The content URI is named after the app's slug under the provider's apks path.
        assertEquals("content://com.fenririx.android.fileprovider/apks/${detail.slug}.apk", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading back through the content resolver proves the downloaded file matches the built
        // APK byte for byte.
        assertArrayEquals(apk.readBytes(), app.contentResolver.openInputStream(intent.data!!)!!.readBytes())
    }

    @Test
    fun offersAnUpdateOverAnOlderInstall() {
        val detail = publish(signUp(), unique("Update"), apk = apk("com.example.update", 3), packageName = "com.example.update", versionCode = 3)
        // Version 1 is installed while version 3 is published, so the page should offer an update.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.update"; longVersionCode = 1; versionName = "0.9" })
        openDetail(detail)
        rule.onNodeWithText("Update App").assertExists()
        rule.onNodeWithText("Installed 0.9 (1)").assertExists()
    }

    @Test
    fun opensTheAppStoreLink() {
        // An iOS entry without an APK gets the example.org link that the button must open.
        val detail = publish(signUp(), unique("Phone"), type = "ios")
        openDetail(detail)
        rule.onNodeWithText("Open App Store").performClick()
        val intent = started()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.org/${detail.name}", intent.dataString)
    }

    @Test
    fun refusesLinksThatAreNotHttps() {
        // An http link is rejected with this exception before any intent is started.
        val error = assertThrows(IllegalArgumentException::class.java) { openHttpsUrl(app, "http://example.org") }
        assertEquals("Only https:// links can be opened", error.message)
    }

    @Test
    fun showsTheQrCodeOfTheShareUrl() {
        val detail = publish(signUp(), unique("Qr"))
        openDetail(detail)
        rule.onNodeWithText("QR code").performClick()
        rule.onNodeWithContentDescription("QR code").assertExists()
        // The share URL is shown as text under the QR image.
        rule.onNodeWithText(detail.shareUrl).assertExists()
        rule.onNodeWithText("Close").performClick()
        rule.onNodeWithContentDescription("QR code").assertDoesNotExist()
    }

    @Test
    fun sharesTheLink() {
        val detail = publish(signUp(), unique("Shared"))
        openDetail(detail)
        rule.onNodeWithContentDescription("Share").performClick()
        // The share button starts a chooser that wraps the send intent carrying the URL.
        val send = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(detail.shareUrl, send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun reportsWhenSignedIn() {
        val detail = publish(signUp(), unique("Flagged"))
        openDetail(detail)
        scrollTo("Report")
        rule.onNodeWithText("Report").performClick()
        // The report dialog's only editable field takes the reason.
        rule.onNode(hasSetTextAction()).performTextInput("Spam")
        rule.onNodeWithText("Send").performClick()
        // The backend records each report as an (id, reason) pair.
        waitFor { BackendStub.reports.contains(detail.id to "Spam") }
    }

    @Test
    fun reportingSignedOutGoesToSignIn() {
        val api = signUp()
        val detail = publish(api, unique("Anon"))
        // Logging out clears the stored token, so the app starts signed out.
        api.logout()
        openDetail(detail)
        scrollTo("Report")
        rule.onNodeWithText("Report").performClick()
        // The register link appears only on the sign-in screen, which proves that reporting led
        // there.
        waitText("No account? Register")
    }
}
