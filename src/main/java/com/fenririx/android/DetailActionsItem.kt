/*
 * Renders one row of actions for an app's detail page inside a lazy list. On Android the main
 * button starts installApp in the caller's coroutine scope and passes along the shared
 * MutableState holders, so install progress and errors flow back to the caller. On other platforms
 * it opens the action URL instead and writes any failure into the same installError state. The QR
 * button only sets showQr for the caller to act on, and the share button sends app.shareUrl
 * through the system chooser.
 */
package com.fenririx.android

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenririx.android.data.AppDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Must be called from a LazyItemScope. Modifier.weight on the main button works because it sits in
 * the Row below, so that button takes all the width left over after the QR and share buttons.
 */
@Composable
fun LazyItemScope.DetailActionsItem(
    isAndroid: Boolean,
    actionUrl: String,
    coroutineScope: CoroutineScope,
    isInstalling: MutableState<Boolean>,
    downloadProgress: MutableState<Float>,
    isDownloadProgressKnown: MutableState<Boolean>,
    installError: MutableState<String?>,
    context: Context,
    app: AppDetail,
    language: AppLanguage,
    updateAvailable: Boolean,
    showQr: MutableState<Boolean>
) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        if (isAndroid) {
                            // The button is disabled while isInstalling is true, so a second tap
                            // cannot start another install at the same time, and also when
                            // actionUrl is blank. InstallButtonContent builds the label from
                            // updateAvailable and isInstalling.
                            Button(
                                onClick = {
                                    coroutineScope.launch {
                                        installApp(
                                            isInstalling = isInstalling,
                                            downloadProgress = downloadProgress,
                                            isDownloadProgressKnown = isDownloadProgressKnown,
                                            installError = installError,
                                            context = context,
                                            actionUrl = actionUrl,
                                            app = app,
                                            language = language
                                        )
                                    }
                                },
                                enabled = !isInstalling.value && actionUrl.isNotBlank(),
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(14.dp)
                            ) { with(InstallButtonContent(language, updateAvailable, isInstalling)) { invoke() } }
                        } else {
                            Button({
                                // runCatching keeps a failure to open the link inside the click
                                // handler. The exception message, or a fixed fallback text when
                                // the message is null, goes into installError for the caller to
                                // show.
                                runCatching { openHttpsUrl(context, actionUrl) }.onFailure { installError.value = it.message ?: "无法打开链接" }
                            }, enabled = actionUrl.isNotBlank(), modifier = Modifier.weight(1f), shape = RoundedCornerShape(14.dp)) {
                                // appType is lowercased before the comparison, so "iOS" or "IOS"
                                // also picks the download icon and the App Store labels. Any other
                                // type gets the globe icon and a generic visit label.
                                Icon(if (app.appType.lowercase() == "ios") Icons.Default.Download else Icons.Default.Language, null); Spacer(Modifier.width(5.dp))
                                Text(label(language, if (app.appType.lowercase() == "ios") "前往 App Store" else "访问", if (app.appType.lowercase() == "ios") "Open App Store" else "Visit", if (app.appType.lowercase() == "ios") "App Store へ" else "開く"))
                            }
                        }
                        OutlinedButton({ showQr.value = true }, shape = RoundedCornerShape(14.dp)) {
                            Icon(Icons.Default.QrCode, null)
                            Spacer(Modifier.width(5.dp))
                            Text(label(language, "二维码", "QR code", "QRコード"))
                        }
                        IconButton({
                            // ACTION_SEND with type text/plain and EXTRA_TEXT shares only the URL
                            // string. createChooser always shows the picker, even if a default
                            // share target is set, and titles it with the localized share label.
                            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, app.shareUrl)
                            }
                            context.startActivity(Intent.createChooser(shareIntent, label(language, "分享", "Share", "共有")))
                        }) { Icon(Icons.Default.Share, label(language, "分享", "Share", "共有")) }
                    }
}
