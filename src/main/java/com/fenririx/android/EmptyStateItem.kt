/*
 * Shows the localized message for a user who has published no apps.
 */
package com.fenririx.android

import androidx.compose.runtime.Composable

@Composable internal fun EmptyStateItem(language: AppLanguage) {
    EmptyState(label(language, "还没有发布 App", "You have not published an app yet", "まだアプリを公開していません"))
}
