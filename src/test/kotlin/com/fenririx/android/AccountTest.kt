/*
 * Tests account flows by driving the real activity against the backend set up in AppTestBase. The
 * flows are registration, signing in after a wrong password, restoring a stored session, listing
 * one's own apps, sharing the list, typed confirmation before sign-out and delete, and dropping a
 * refused token. Each test uses a unique handle. Accounts and apps are often seeded through
 * ApiClient before start(), so the app launches already signed in and with data in place.
 */
package com.fenririx.android

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.fenririx.android.data.ApiClient
import com.fenririx.android.data.SecureTokenStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccountTest : AppTestBase() {
    /**
     * Finds the one editable field whose text contains field, such as its label, and appends text
     * to it.
     */
    private fun type(field: String, text: String) = rule.onNode(hasSetTextAction() and hasText(field, substring = true)).performTextInput(text)

    private fun openMine() {
        // The Category field only exists on home, so waiting for it ensures the Mine action is on
        // screen before the click.
        waitText("Category")
        rule.onNodeWithContentDescription("Mine").performClick()
    }


    @Test
    fun registersAnAccount() {
        val handle = unique("new")
        start()
        openMine()
        rule.onNodeWithText("Go to sign in").performClick()
        rule.onNodeWithText("No account? Register").performClick()
        type("Email", "$handle@mail.test")
        type("Password", "secret1")
        type("Display name", "New $handle")
        type("Handle", handle)
        // After registering the app returns home, which is why openMine waits for the home screen
        // again.
        rule.onNodeWithText("Register").performClick()
        openMine()
        waitText("@$handle")
    }

    @Test
    fun signsInAfterAWrongPassword() {
        val handle = unique("back")
        // The account exists but its stored token is removed, so the app starts signed out.
        signUp(handle).logout()
        start()
        openMine()
        rule.onNodeWithText("Go to sign in").performClick()
        type("Email", "$handle@mail.test")
        type("Password", "wrong")
        // hasClickAction limits the match to the button, not other text reading "Sign in".
        rule.onNode(hasText("Sign in") and hasClickAction()).performClick()
        waitText("Wrong email or password")
        // Replacement overwrites the wrong password instead of appending to it.
        rule.onNode(hasSetTextAction() and hasText("Password")).performTextReplacement("secret1")
        rule.onNode(hasText("Sign in") and hasClickAction()).performClick()
        openMine()
        waitText("@$handle")
    }

    @Test
    fun startRestoresTheSavedSession() {
        val handle = unique("kept")
        // signUp leaves the token stored, so the next start restores that session with no typing.
        signUp(handle)
        start()
        openMine()
        waitText("@$handle")
    }

    @Test
    fun myAppsOrTheEmptyState() {
        val api = signUp()
        val first = start()
        openMine()
        waitText("You have not published an app yet")
        val name = publish(api, unique("Mine")).name
        // The first activity is closed so the second start loads the newly published app.
        first.close()
        start()
        openMine()
        waitText(name)
    }

    @Test
    fun sharesMyList() {
        val handle = unique("share")
        signUp(handle)
        start()
        openMine()
        waitText("Share my list")
        rule.onNodeWithText("Share my list").performClick()
        // Robolectric records started activities; the share button starts a chooser that wraps an
        // ACTION_SEND intent.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // Only the suffix is checked, because the link's base comes from the backend.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/developer/$handle"))
    }

    @Test
    fun signsOutOnlyAfterTypingTheHandle() {
        val handle = unique("bye")
        signUp(handle)
        start()
        openMine()
        waitText("@$handle")
        scrollTo("Sign out")
        rule.onNodeWithText("Sign out").performClick()
        // Every character except the last leaves the text short of the handle, so confirm must
        // stay disabled.
        type("Type your handle", handle.dropLast(1))
        rule.onNodeWithText("Confirm sign out").assertIsNotEnabled()
        // Appending the last character completes an exact match, which enables the button.
        type("Type your handle", handle.last().toString())
        rule.onNodeWithText("Confirm sign out").assertIsEnabled().performClick()
        openMine()
        waitText("Go to sign in")
        // Signing out also removes the stored token, not just the on-screen user.
        assertNull(SecureTokenStore(app).getToken())
    }

    @Test
    fun deletesOnlyAfterTypingTheName() {
        val api = signUp()
        val name = publish(api, unique("Doomed")).name
        start()
        openMine()
        waitText(name)
        // The card's Delete icon is found by content description, and the dialog's Delete button
        // by its text.
        rule.onNodeWithContentDescription("Delete").performClick()
        rule.onNodeWithText("Delete").assertIsNotEnabled()
        type("Type the app name", name)
        rule.onNodeWithText("Delete").assertIsEnabled().performClick()
        waitText("You have not published an app yet")
        // The server confirms the app is gone, not only the list on screen.
        assertTrue(api.listMyApps().isEmpty())
    }

    @Test
    fun refusedTokenIsDropped() {
        // The backend does not accept this token, so restoring fails, returns null, and clears the
        // store.
        SecureTokenStore(app).setToken("revoked")
        assertNull(ApiClient(app).restoreSession())
        assertNull(SecureTokenStore(app).getToken())
    }
}
