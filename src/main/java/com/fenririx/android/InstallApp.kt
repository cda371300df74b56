/*
 * Runs one download-then-install pass for an app and reports progress through four Compose state
 * holders that the caller owns. The APK is fetched on the IO dispatcher, progress is written back
 * on the main dispatcher, and the file is then passed to startApkInstaller. A failure at either
 * step stores the error message, or a fixed localized fallback, in installError. isInstalling
 * stays true until both outcomes are handled.
 */
package com.fenririx.android

import android.content.Context

import androidx.compose.runtime.MutableState

import com.fenririx.android.data.AppDetail

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun installApp(
    isInstalling: MutableState<Boolean>,
    downloadProgress: MutableState<Float>,
    isDownloadProgressKnown: MutableState<Boolean>,
    installError: MutableState<String?>,
    context: Context,
    actionUrl: String,
    app: AppDetail,
    language: AppLanguage
) {
    // Reset first so a retry doesn't show the previous run's progress or error.
    isInstalling.value = true
    downloadProgress.value = 0f
    isDownloadProgressKnown.value = false
    installError.value = null

    val installResult = runCatching {
        withContext(Dispatchers.IO) {
            downloadApk(context, actionUrl, app.slug) { progress ->
                withContext(Dispatchers.Main.immediate) {
                    // A null progress marks the download as indeterminate and keeps the last
                    // fraction, while a value of 50 becomes 0.5f.
                    isDownloadProgressKnown.value = progress != null
                    if (progress != null) {
                        downloadProgress.value = progress / 100f
                    }
                }
            }
        }
    }

    installResult.onSuccess { file ->
        runCatching { startApkInstaller(context, file) }.onFailure { error ->
            installError.value = error.message ?: label(
                language,
                "无法启动安装程序",
                "Couldn't start the installer",
                "インストーラーを起動できません"
            )
        }
    }

    installResult.onFailure { error ->
        installError.value = error.message ?: label(
            language,
            "APK 下载失败",
            "APK download failed",
            "APK のダウンロードに失敗しました"
        )
    }

    isInstalling.value = false
}
