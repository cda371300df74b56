/*
 * Supplies a navigation destination's content by drawing HomeScreen from the current AppUiState.
 * Its callbacks become AppViewModel.refreshApps calls or navigation to the detail and mine routes.
 */
package com.fenririx.android

import android.net.Uri

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class FenriRixScreenContent(
    private val language: AppLanguage,
    private val viewModel: AppViewModel,
    private val navController: NavHostController,
    private val stateHolder: State<AppUiState>
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // stateHolder.value is read during composition, so a new held state recomposes this
        // screen.
        HomeScreen(
            state = stateHolder.value,
            language = language,
            onRefresh = { viewModel.refreshApps() },
            onSearch = { query, category -> viewModel.refreshApps(query, category) },
            onPage = { query, category, page -> viewModel.refreshApps(query, category, page) },
            onAppClick = { slug -> navController.navigate("detail/${Uri.encode(slug)}") },
            onMine = { navController.navigate("mine") }
        )
    }
}
