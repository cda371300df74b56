/*
 * Builds the app's root: a theme, one AppViewModel whose state flow is collected once, and a
 * NavHost whose routes all get that same view model and State. Screens move between routes by
 * route string. The detail, developer and edit routes carry one path argument, which is read back
 * from the back stack entry's arguments. Above the NavHost, an error banner shows the view model's
 * error with a dismiss button that clears it. The banner is hidden on the sign-in route.
 */
package com.fenririx.android

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.fenririx.android.ui.FenriRixTheme

/**
 * The app's root: one view model for every route, its state handed to each route as the same
 * State<AppUiState>.
 */
@Composable
fun FenriRixApp() {
    FenriRixTheme {
        val viewModel: AppViewModel = viewModel()
        val state = viewModel.state.collectAsState()
        val language = currentAppLanguage()
        val navController = rememberNavController()
        val context = LocalContext.current
        // The current route is read from the back stack entry as state, so the banner's "auth"
        // check recomposes on every navigation.
        val route = navController.currentBackStackEntryAsState().value?.destination?.route
        // The slug is Uri-encoded so that a slash or space stays inside the single {slug} segment.
        // For example, "a b" becomes "detail/a%20b".
        val openDetail: (String) -> Unit = { slug -> navController.navigate("detail/${Uri.encode(slug)}") }
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // safeDrawingPadding keeps both the banner and every route clear of the system bars
            // and cutouts.
            Column(Modifier.safeDrawingPadding()) {
                // The sign-in screen shows its own error, so the banner stays away from it.
                val error = state.value.error
                // A null error shows nothing. Dismissing calls clearError, and the banner
                // disappears once the collected state's error is null.
                if (error != null && route != "auth") {
                    Surface(Modifier.fillMaxWidth().padding(8.dp), color = MaterialTheme.colorScheme.errorContainer, shape = MaterialTheme.shapes.medium) {
                        Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(error, Modifier.weight(1f), color = MaterialTheme.colorScheme.onErrorContainer)
                            IconButton(onClick = { viewModel.clearError() }) { Icon(Icons.Default.Close, label(language, "关闭", "Dismiss", "閉じる")) }
                        }
                    }
                }
                // Every route receives the same state object, so a change made on one screen is
                // seen by all of them.
                NavHost(navController, startDestination = "home") {
                    composable("home") { FenriRixScreenContent(language, viewModel, navController, state)(this, it) }
                    composable("auth") { AuthRoute(language, navController, viewModel, state)(this, it) }
                    composable("mine") { MineRoute(language, navController, viewModel, context, state)(this, it) }
                    composable("detail/{slug}") { DetailRoute(language, viewModel, navController, state)(this, it) }
                    composable("developer/{handle}") { entry ->
                        val loadDeveloper = remember(viewModel) { LoadDeveloperFunction(viewModel) }
                        // A missing handle argument becomes an empty string rather than null. Back
                        // pops the stack, and tapping an app goes to its detail route.
                        DeveloperScreen(entry.arguments?.getString("handle").orEmpty(), state.value, language, loadDeveloper, { navController.popBackStack() }, openDetail)
                    }
                    composable("edit/{id}") { entry ->
                        EditorScreen(entry.arguments?.getString("id").orEmpty(), state.value, language, viewModel) { navController.popBackStack() }
                    }
                }
            }
        }
    }
}
