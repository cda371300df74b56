/*
 * Shows the sign-in and registration form as a navigation destination, passing it the error and
 * loading flags from the shared UI state and sending each submission to the view model. Login and
 * registration both pass a completion callback that opens "home".
 */
package com.fenririx.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class AuthRoute(
    private val language: AppLanguage,
    private val navController: NavHostController,
    private val viewModel: AppViewModel,
    private val stateDelegate: State<AppUiState>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Reading the state through the delegate inside the composable makes this call recompose
        // whenever the shared state changes.
        val state by stateDelegate
        AuthScreen(
            language = language,
            error = state.error,
            isLoading = state.isLoading,
            onBack = { navController.popBackStack() },
            onLogin = { email, password ->
                viewModel.login(
                    email = email,
                    password = password,
                    onDone = {
                        // Drop the auth screen from the back stack once signed in
                        navController.navigate("home") {
                            // With inclusive = true, "auth" itself is popped too, so pressing Back
                            // on home does not reopen the form.
                            popUpTo("auth") { inclusive = true }
                        }
                    },
                )
            },
            onRegister = { email, password, displayName, handle ->
                viewModel.register(
                    email = email,
                    password = password,
                    displayName = displayName,
                    handle = handle,
                    onDone = {
                        navController.navigate("home") {
                            // Uses the same back-stack rule as login. Keep the two in step if the
                            // route names change.
                            popUpTo("auth") { inclusive = true }
                        }
                    },
                )
            },
        )
    }
}
