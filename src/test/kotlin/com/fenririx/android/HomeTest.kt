/*
 * Exercises the home screen under Robolectric: the catalog list and refresh, paging, search, the
 * cached list while the backend is offline, the developer page, translations and night colours.
 * Apps are published through the ApiClient from signUp. Unique names and categories keep each
 * test's results apart from apps that other tests left in the same backend.
 */
package com.fenririx.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.fenririx.stubs.BackendStub
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

class HomeTest : AppTestBase() {
    @Test
    fun homeListsTheCatalogAndRefreshes() {
        val api = signUp()
        val first = publish(api, unique("Catalog")).name
        start()
        waitInList(first)
        val second = publish(api, unique("Later")).name
        // The app published after start shows only once the list is fetched again.
        rule.onNodeWithContentDescription("Refresh").performClick()
        waitInList(second)
    }

    private fun search(query: String = "", category: String = "") {
        // performTextInput adds to any text already in the field, which is why the category search
        // further down clears Search first.
        if (query.isNotEmpty()) rule.onNode(hasText("Search")).performTextInput(query)
        if (category.isNotEmpty()) rule.onNode(hasText("Category")).performTextInput(category)
        rule.onNodeWithContentDescription("Search").performClick()
    }


    @Test
    fun pagesTwentyAppsAtATime() {
        val api = signUp()
        val category = unique("Paged")
        // The list is newest first, so page 1 holds names[24] down to names[5] and page 2 holds
        // names[4] to names[0].
        val names = (1..25).map { publish(api, "$category app $it", category).name }
        start()
        search(category = category)
        waitInList(names[24])
        scrollTo("Next")
        rule.onNodeWithText("Next").performClick()
        waitInList(names[4])
        scrollTo("Page 2")
        // names[5], the last app on page 1, must not show on page 2.
        rule.onNodeWithText(names[5]).assertDoesNotExist()
        scrollTo("Previous")
        rule.onNodeWithText("Previous").performClick()
        waitInList(names[5])
        scrollTo(names[24])
        scrollTo("Page 1")
    }

    @Test
    fun searchesByTextAndByCategory() {
        val api = signUp()
        val word = unique("Word")
        val category = unique("Cat")
        publish(api, "$word one")
        publish(api, "Other app", category)
        start()
        search(query = word)
        waitText("$word one")
        rule.onNodeWithText("Other app").assertDoesNotExist()
        rule.onNode(hasText("Search")).performTextClearance()
        search(category = category)
        waitText("Other app")
        rule.onNodeWithText("$word one").assertDoesNotExist()
    }

    @Test
    fun cachedListStaysWhenTheNetworkFails() {
        val api = signUp()
        val category = unique("Cached")
        publish(api, "$category app", category)
        start()
        search(category = category)
        waitText("$category app")
        // offline is a process-wide flag, so finally restores it even when an assertion fails,
        // keeping later tests online.
        BackendStub.offline = true
        try {
            rule.onNodeWithContentDescription("Search").performClick()
            // The long wait leaves room for the retries made before the error appears, and the
            // cached list must still show afterwards.
            waitText("Network is unstable", 20_000)
            rule.onNodeWithText("$category app").assertExists()
        } finally {
            BackendStub.offline = false
        }
    }

    @Test
    fun developerPageShowsProfileAndApps() {
        val handle = unique("maker")
        val api = signUp(handle)
        val name = publish(api, unique("Made")).name
        start()
        waitInList(name)
        rule.onNodeWithText(name).performClick()
        waitInList("@$handle")
        rule.onNodeWithText("@$handle").performClick()
        waitText("Dev $handle")
        // The name can match more than one node, so only the first is checked.
        rule.onAllNodesWithText(name).onFirst().assertExists()
    }

    @Test
    @Config(qualifiers = "zh")
    fun speaksChinese() {
        start()
        waitText("分类")
    }

    @Test
    @Config(qualifiers = "ja")
    fun speaksJapanese() {
        start()
        waitText("カテゴリ")
    }

    @Test
    @Config(qualifiers = "night")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun nightModeUsesTheDarkColours() {
        val scenario = start()
        waitText("Category")
        scenario.onActivity {
            val view = it.window.decorView
            val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(image))
            // Samples a pixel 4 px from the left edge at mid-height, on the window background, and
            // expects this opaque ARGB colour.
            assertEquals(0xFF101318.toInt(), image.getPixel(4, view.height / 2))
        }
    }
}
