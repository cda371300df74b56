/*
 * Shows the signed-in user's own page. With no user it shows only a sign-in prompt. With a user it
 * shows a list: a header with share and publish buttons, one card per app of theirs, an
 * empty-state item, and a sign-out item. Deleting an app and signing out both open
 * TypedConfirmDialog, which enables its confirm button only when the typed text exactly equals the
 * app name or the user's handle. The remembered MutableStates for those dialogs are handed to
 * AppCardContent and SignOutItem.
 */
package com.fenririx.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Sign-in, publishing, editing, deleting, sharing and signing out are all done by the callbacks;
 * this screen decides when they fire.
 */
@Composable
fun MineScreen(
    state: AppUiState,
    language: AppLanguage,
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onCreate: () -> Unit,
    onEdit: (String) -> Unit,
    onDeleteApp: (String) -> Unit,
    onShareMyList: (String) -> Unit,
    onLogout: () -> Unit
) {
    // An empty deleteAppId means no delete dialog; AppCardContent fills all three to open it.
    val deleteAppId = remember { mutableStateOf("") }
    val deleteAppName = remember { mutableStateOf("") }
    val deleteAppNameInput = remember { mutableStateOf("") }
    // These are remember rather than rememberSaveable, so recreating the activity loses typed text
    // and any open dialog.
    val logoutUsernameInput = remember { mutableStateOf("") }
    val showLogoutConfirmation = remember { mutableStateOf(false) }
    val user = state.user
    Column(Modifier.fillMaxSize()) {
        ScreenHeader(label(language, "我的", "Mine", "マイページ"), language, onBack)
        if (user == null) {
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(label(language, "登录后管理你发布的 App", "Sign in to manage your apps", "ログインして公開したアプリを管理"))
                Button(onClick = onLogin, modifier = Modifier.fillMaxWidth()) { Text(label(language, "去登录", "Go to sign in", "ログインへ")) }
            }
            // return@Column skips the list. Code after the Column still runs, so the two dialog
            // checks below are evaluated in both branches.
            return@Column
        }
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                Text(user.displayName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text("@${user.handle} · ${user.email}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Sharing is handed the handle only; building the shared text is left to the
                    // callback.
                    OutlinedButton(onClick = { onShareMyList(user.handle) }) { Text(label(language, "分享作品列表", "Share my list", "リストを共有")) }
                    Button(onClick = onCreate) { Text(label(language, "发布 App", "Publish app", "アプリを公開")) }
                }
            }
            // Each of the user's apps gets a card whose content also receives the delete-dialog
            // states.
            items(state.myApps) { app ->
                Card(Modifier.fillMaxWidth()) {
                    Column { AppCardContent(app, onEdit, deleteAppId, deleteAppName, deleteAppNameInput, language) }
                }
            }
            if (state.myApps.isEmpty()) item { EmptyStateItem(language) }
            // The sign-out item is always last, after the apps or the empty state.
            item { SignOutItem(logoutUsernameInput, showLogoutConfirmation, language) }
        }
    }
    // The dialog is open whenever an id is set. For example, an id of "42" with name "Notes" stays
    // disabled until exactly "Notes" is typed.
    if (deleteAppId.value.isNotEmpty()) {
        TypedConfirmDialog(
            title = label(language, "删除 ${deleteAppName.value}？", "Delete ${deleteAppName.value}?", "${deleteAppName.value} を削除しますか？"),
            hint = label(language, "输入 App 名称以确认", "Type the app name to confirm", "確認のためアプリ名を入力"),
            input = deleteAppNameInput,
            expected = deleteAppName.value,
            confirmText = label(language, "删除", "Delete", "削除"),
            language = language,
            onDismiss = { deleteAppId.value = "" },
            onConfirm = { onDeleteApp(deleteAppId.value); deleteAppId.value = "" }
        )
    }
    // Requiring user keeps the dialog from showing, and user.handle from being read, once the user
    // is gone.
    if (showLogoutConfirmation.value && user != null) {
        TypedConfirmDialog(
            title = label(language, "退出登录？", "Sign out?", "ログアウトしますか？"),
            hint = label(language, "输入你的用户名 ${user.handle} 以确认", "Type your handle ${user.handle} to confirm", "確認のためユーザー名 ${user.handle} を入力"),
            input = logoutUsernameInput,
            expected = user.handle,
            confirmText = label(language, "确认退出", "Confirm sign out", "ログアウトする"),
            language = language,
            onDismiss = { showLogoutConfirmation.value = false },
            onConfirm = { showLogoutConfirmation.value = false; onLogout() }
        )
    }
}

/** A confirmation whose button is enabled only once the typed text equals expected. */
@Composable
private fun TypedConfirmDialog(
    title: String,
    hint: String,
    input: MutableState<String>,
    expected: String,
    confirmText: String,
    language: AppLanguage,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // The match is exact and case-sensitive, so "notes" does not enable a dialog expecting
    // "Notes". Tapping outside the dialog calls onDismiss, just like Cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(input.value, { input.value = it }, label = { Text(hint) }, singleLine = true) },
        confirmButton = { TextButton(onClick = onConfirm, enabled = input.value == expected) { Text(confirmText) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(label(language, "取消", "Cancel", "キャンセル")) } }
    )
}
