package com.fenririx.android

import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class HomeTest : AppTestBase() {
    @Test
    fun homeListsTheCatalog() {
        val api = signUp()
        publish(api, unique("Catalog"))
        val name = api.listApps(limit = 1).first().name
        start()
        waitText(name)
        rule.onNodeWithText("Page 1").assertExists()
    }
}
