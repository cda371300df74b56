/*
 * Draws the pager row under the app list: a Previous button past the first page, a 1-based page
 * label, and a Next button when AppUiState reports another page. Both buttons call onPage with the
 * current query and category plus the neighbouring page index, so paging keeps the active search.
 */
package com.fenririx.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Previous / current page / next row shown below the app list.
internal class PageControls(
    private val state: AppUiState,
    private val onPage: (String, String, Int) -> Unit,
    private val query: MutableState<String>,
    private val category: MutableState<String>,
    private val language: AppLanguage
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // appsPage is zero-based, so Previous is hidden on page 0 and never requests page -1.
            if (state.appsPage > 0) {
                // query and category are read when clicked, so the request uses the values entered
                // at that moment.
                OutlinedButton(
                    onClick = {
                        onPage(query.value, category.value, state.appsPage - 1)
                    }
                ) {
                    Text(
                        when (language) {
                            AppLanguage.EN -> "Previous"
                            AppLanguage.ZH -> "上一页"
                            AppLanguage.JA -> "前へ"
                        }
                    )
                }
                // The spacer sits inside the check, so no gap is left before the label on the
                // first page.
                Spacer(modifier = Modifier.width(12.dp))
            }

            Text(
                text = when (language) {
                    // Shown 1-based: appsPage 0 displays as "Page 1", appsPage 2 as "Page 3".
                    AppLanguage.EN -> "Page ${state.appsPage + 1}"
                    AppLanguage.ZH -> "第 ${state.appsPage + 1} 页"
                    AppLanguage.JA -> "${state.appsPage + 1}ページ"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge
            )

            // Next depends only on hasNextAppsPage. Its spacer is inside the check, so on the last
            // page no trailing gap follows the label.
            if (state.hasNextAppsPage) {
                Spacer(modifier = Modifier.width(12.dp))
                Button(
                    onClick = {
                        onPage(query.value, category.value, state.appsPage + 1)
                    }
                ) {
                    Text(
                        when (language) {
                            AppLanguage.EN -> "Next"
                            AppLanguage.ZH -> "下一页"
                            AppLanguage.JA -> "次へ"
                        }
                    )
                }
            }
        }
    }
}
