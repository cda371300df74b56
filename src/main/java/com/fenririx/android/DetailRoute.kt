/*
 * Shows an app's detail page for the slug in the route arguments, with the shared state and
 * view-model callbacks for loading and reporting. Developer and sign-in links become navigation
 * calls.
 */
package com.fenririx.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import android.net.Uri

internal class DetailRoute(
    private val language: AppLanguage,
    private val viewModel: AppViewModel,
    private val navController: NavHostController,
    private val stateDelegate: State<AppUiState>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // If the argument bundle or the slug is missing, this gives "" instead of null, so
        // DetailScreen always gets a String.
        val slug = entry.arguments?.getString("slug").orEmpty()
        val state by stateDelegate
        // Remembering the value keyed on viewModel keeps one bound reference for each view model,
        // instead of a new one on every recomposition.
        val loadDetail = remember(viewModel) {
            viewModel::loadDetail
        }
        val reportApp = remember(viewModel) {
            viewModel::reportApp
        }
        DetailScreen(
            slug = slug,
            state = state,
            language = language,
            loadDetail = loadDetail,
            onBack = { navController.popBackStack() },
            onOpenDeveloper = { handle -> navController.navigate("developer/${Uri.encode(handle)}") },
            onLogin = { navController.navigate("auth") },
            onReport = reportApp,
        )
    }
}
