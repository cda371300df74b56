/*
 * Draws the inside of an install button: a small spinner or a download icon, followed by text
 * chosen from the current state. Because it reads isInstalling.value during composition, the row
 * recomposes when installApp flips that flag. The in-progress text takes priority over the update
 * or install wording.
 */
package com.fenririx.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class InstallButtonContent(
    private val language: AppLanguage,
    private val updateAvailable: Boolean,
    private val isInstalling: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        if (isInstalling.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp
            )
            // Both branches add the same 5dp gap, so the text keeps its position when the spinner
            // replaces the icon.
            Spacer(Modifier.width(5.dp))
        } else {
            Icon(Icons.Default.Download, contentDescription = null)
            Spacer(Modifier.width(5.dp))
        }
        Text(
            if (isInstalling.value) {
                label(language, "下载中…", "Downloading…", "ダウンロード中…")
            } else {
                // updateAvailable matters only when no download is running: true gives the update
                // wording, and false gives the install wording.
                if (updateAvailable) {
                    label(language, "更新 App", "Update App", "アップデート")
                } else {
                    label(language, "安装 App", "Install", "インストール")
                }
            }
        )
    }
}
