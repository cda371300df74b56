/*
 * Places one app's detail content inside a full-width Surface with 20dp rounded corners, tinted
 * with the theme's secondaryContainer color. The inner layout is delegated to DetailCardContent,
 * which receives the same language, installed version and app.
 */
package com.fenririx.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fenririx.android.data.AppDetail

class DetailCardItem(
    private val language: AppLanguage,
    private val installedVersion: InstalledAppVersion?,
    private val app: AppDetail
) {
    /**
     * It is declared as an extension on LazyItemScope, so it can only be invoked from inside a
     * lazy list item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.secondaryContainer
        ) {
            DetailCardContent(language, installedVersion, app)
        }
    }
}
