/*
 * Renders the sign-out text that label picks for the given language.
 */
package com.fenririx.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable internal fun SignOutLabel(language: AppLanguage) {
    Text(label(language, "退出", "Sign out", "ログアウト"))
}
