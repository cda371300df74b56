/*
 * Shows the user's own app list and maps its actions to navigation routes, view-model calls or the
 * system share sheet. Edit routes URL-encode the app id, and creating a new app uses "edit/new".
 * Logout calls the view model and then resets navigation to home.
 */
package com.fenririx.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class MineRoute(
    private val language: AppLanguage,
    private val navController: NavHostController,
    private val viewModel: AppViewModel,
    private val context: Context,
    private val stateDelegate: State<AppUiState>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val state by stateDelegate
        // This is remembered for each view model, so MineScreen gets the same function reference
        // across recompositions.
        val onDeleteApp = remember(viewModel) {
            viewModel::deleteApp
        }
        MineScreen(
            state = state,
            language = language,
            onBack = { navController.popBackStack() },
            onLogin = { navController.navigate("auth") },
            onCreate = { navController.navigate("edit/new") },
            onEdit = { id -> navController.navigate("edit/${Uri.encode(id)}") },
            onDeleteApp = onDeleteApp,
            onShareMyList = { handle ->
                val url = "${"https://catalog-api.example".trimEnd('/')}/developer/${Uri.encode(handle)}"
                val intent = Intent(Intent.ACTION_SEND).apply {
                    // A plain-text MIME type lets any app that accepts shared text appear in the
                    // chooser.
                    type = "text/plain"
                    // The developer page URL is sent as the share text. The handle is URL-encoded
                    // so that spaces or slashes stay inside one path segment.
                    putExtra(Intent.EXTRA_TEXT, url)
                }
                context.startActivity(
                    Intent.createChooser(
                        intent,
                        label(language, "分享作品列表", "Share app list", "作品リストを共有"),
                    ),
                )
            },
            onLogout = {
                viewModel.logout()
                // Clear the whole back stack before returning home
                navController.navigate("home") {
                    popUpTo(0)
                }
            },
        )
    }
}
