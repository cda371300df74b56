package com.fenririx.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/** Sign-in and register in one screen; the mode switch keeps the email and password typed. */
@Composable
fun AuthScreen(
    language: AppLanguage,
    error: String?,
    isLoading: Boolean,
    onBack: () -> Unit,
    onLogin: (String, String) -> Unit,
    onRegister: (String, String, String, String) -> Unit
) {
    var registering by rememberSaveable { mutableStateOf(false) }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var displayName by rememberSaveable { mutableStateOf("") }
    var handle by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) {
        ScreenHeader(
            if (registering) label(language, "注册账号", "Create an account", "アカウント登録") else label(language, "登录", "Sign in", "ログイン"),
            language,
            onBack
        )
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            EditorField(email, { email = it }, label(language, "邮箱", "Email", "メールアドレス"))
            OutlinedTextField(
                password, { password = it }, Modifier.fillMaxWidth(),
                label = { Text(label(language, "密码", "Password", "パスワード")) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation()
            )
            if (registering) {
                EditorField(displayName, { displayName = it }, label(language, "显示名称", "Display name", "表示名"))
                EditorField(handle, { handle = it }, label(language, "用户名", "Handle", "ユーザー名"))
            }
            if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
            Button(
                onClick = { if (registering) onRegister(email.trim(), password, displayName.trim(), handle.trim()) else onLogin(email.trim(), password) },
                enabled = !isLoading,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(if (registering) label(language, "注册", "Register", "登録") else label(language, "登录", "Sign in", "ログイン"))
            }
            TextButton(onClick = { registering = !registering }, modifier = Modifier.fillMaxWidth()) {
                Text(
                    if (registering) label(language, "已有账号？去登录", "Have an account? Sign in", "アカウントをお持ちの方はログイン")
                    else label(language, "没有账号？去注册", "No account? Register", "アカウントがない方は登録")
                )
            }
        }
    }
}
