/*
 * Renders the list row at index as an AppCard for that AppSummary, whose click reports the item's
 * slug.
 */
package com.fenririx.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.fenririx.android.data.AppSummary

class AppItemContent(
    private val items: List<AppSummary>,
    private val language: AppLanguage,
    private val onAppClick: (String) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on the callback and the item, so the click lambda is rebuilt only when either
        // changes.
        val onClick = remember(onAppClick, item) { { onAppClick(item.slug) } }
        AppCard(
            app = item,
            language = language,
            onClick = onClick
        )
    }
}
