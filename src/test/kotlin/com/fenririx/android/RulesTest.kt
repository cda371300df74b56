/*
 * Checks these rules partly through the running screen and partly by calling the ApiClient from
 * signUp and an AppListCache on the test application directly.
 */
package com.fenririx.android

import com.fenririx.android.data.ApiException
import com.fenririx.android.data.AppListCache
import com.fenririx.android.data.AppSummary
import com.fenririx.stubs.BackendStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText

/** The rules the jobs rest on: retries, the client's errors and parameters, the list cache. */
class RulesTest : AppTestBase() {
    @Test
    fun transientFailureIsRetried() {
        val api = signUp()
        val name = publish(api, unique("Retried")).name
        BackendStub.offline = true
        try {
            start()
            // The first attempt fails while offline; the retry after a delay finds the server back.
            Thread.sleep(500)
        } finally {
            BackendStub.offline = false
        }
        waitInList(name)
        // No message at all means the retry hid the failed first attempt from the user.
        rule.onAllNodesWithText("Network is unstable", substring = true).assertCountEquals(0)
    }

    @Test
    fun serverErrorCarriesTheBodysMessage() {
        val error = assertThrows(ApiException::class.java) { signUp().getApp("no-such-app") }
        assertEquals(404 to "App not found", error.statusCode to error.message)
    }

    @Test
    fun listAppsEncodesTheQueryAndClampsLimitAndOffset() {
        val api = signUp()
        // An unencoded & or = would split the query string, and the list must hold exactly this
        // app.
        val name = publish(api, "R&D=${unique("x")}").name
        assertEquals(listOf(name), api.listApps(name).map { it.name })
        // The backend takes zero items for limit 0, so getting one shows the client raises the
        // limit to at least 1.
        assertEquals(1, api.listApps(limit = 0).size)
        // A negative offset behaves as 0.
        assertEquals(api.listApps(limit = 1), api.listApps(limit = 1, offset = -5))
    }

    @Test
    fun cacheIsKeyedByTrimmedQueryCategoryAndPage() {
        val cache = AppListCache(app)
        val item = AppSummary("1", "s", "n", "t", "c", "p", "1.0", null, "d", "h", "u", 2, externalUrl = null)
        cache.write(" q", "c ", 0, listOf(item))
        assertEquals(listOf(item), cache.read("q", "c", 0)?.items)
        assertNull(cache.read("q", "c", 1))
        // Query and category stay separate in the key, so "qc" with no category misses.
        assertNull(cache.read("qc", "", 0))
    }
}
