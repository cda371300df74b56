/*
 * Full-width sign-out button whose tap opens a logout confirmation through two MutableState
 * holders owned by the caller.
 */
package com.fenririx.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable internal fun SignOutItem(logoutUsernameInput: MutableState<String>, showLogoutConfirmation: MutableState<Boolean>, language: AppLanguage) {
    // Clearing the typed username on each tap keeps text from an earlier attempt out of the new
    // confirmation.
    TextButton(onClick = { logoutUsernameInput.value = ""; showLogoutConfirmation.value = true }, modifier = Modifier.fillMaxWidth()) { SignOutLabel(language) }
}
