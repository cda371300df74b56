package com.fenririx.android

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.fenririx.android.data.AppDetail
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.util.Locale

@Composable
fun DetailScreen(
    slug: String,
    state: AppUiState,
    language: AppLanguage,
    loadDetail: (String) -> Unit,
    onBack: () -> Unit,
    onOpenDeveloper: (String) -> Unit,
    onLogin: () -> Unit,
    onReport: (String, String) -> Unit
) {
    LaunchedEffect(slug) { loadDetail(slug) }
    // An app left from an earlier detail page is not shown.
    val app = state.selectedApp?.takeIf { it.slug == slug }
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val isInstalling = remember { mutableStateOf(false) }
    val downloadProgress = remember { mutableStateOf(0f) }
    val isDownloadProgressKnown = remember { mutableStateOf(false) }
    val installError = remember { mutableStateOf<String?>(null) }
    val showQr = remember { mutableStateOf(false) }
    val reportReason = remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize()) {
        ScreenHeader(app?.name ?: label(language, "App 详情", "App details", "アプリの詳細"), language, onBack)
        if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (app == null) return@Column
        val installedVersion = remember(app.packageName) { installedAppVersion(context, app.packageName) }
        val isAndroid = app.appType.trim().lowercase() !in listOf("ios", "website")
        val actionUrl = if (isAndroid) app.downloadUrl else app.externalUrl.orEmpty()
        val updateAvailable = installedVersion != null && installedVersion.versionCode < app.versionCode
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            val card = DetailCardItem(language, installedVersion, app)
            item { with(card) { invoke() } }
            item {
                DetailActionsItem(isAndroid, actionUrl, coroutineScope, isInstalling, downloadProgress, isDownloadProgressKnown, installError, context, app, language, updateAvailable, showQr)
            }
            if (isInstalling.value) item {
                if (isDownloadProgressKnown.value) LinearProgressIndicator({ downloadProgress.value }, Modifier.fillMaxWidth())
                else LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            installError.value?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            if (app.screenshots.isNotEmpty()) item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(app.screenshots) { url ->
                        AsyncImage(url, label(language, "截图", "Screenshot", "スクリーンショット"), Modifier.size(150.dp, 270.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop)
                    }
                }
            }
            item {
                Text(label(language, "介绍", "About", "紹介"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text(app.description.ifBlank { app.tagline })
            }
            item {
                Card(onClick = { onOpenDeveloper(app.developer.handle) }, modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp)) {
                        Text(label(language, "开发者", "Developer", "開発者"), style = MaterialTheme.typography.labelMedium)
                        Text(app.developer.displayName, fontWeight = FontWeight.Bold)
                        Text("@${app.developer.handle}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            item {
                // Signed out, reporting goes to sign-in first.
                OutlinedButton(onClick = { if (state.user == null) onLogin() else reportReason.value = "" }) {
                    Text(label(language, "举报", "Report", "報告"))
                }
            }
        }
        reportReason.value?.let { reason ->
            AlertDialog(
                onDismissRequest = { reportReason.value = null },
                title = { Text(label(language, "举报这个 App", "Report this app", "このアプリを報告")) },
                text = { OutlinedTextField(reason, { reportReason.value = it }, label = { Text(label(language, "原因", "Reason", "理由")) }) },
                confirmButton = {
                    TextButton(onClick = { onReport(app.id, reason.trim()); reportReason.value = null }, enabled = reason.isNotBlank()) {
                        Text(label(language, "发送", "Send", "送信"))
                    }
                },
                dismissButton = { TextButton(onClick = { reportReason.value = null }) { Text(label(language, "取消", "Cancel", "キャンセル")) } }
            )
        }
        if (showQr.value) {
            val qr = remember(app.shareUrl) { qrBitmap(app.shareUrl).asImageBitmap() }
            AlertDialog(
                onDismissRequest = { showQr.value = false },
                title = { Text(app.name) },
                text = {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Image(qr, label(language, "二维码", "QR code", "QRコード"), Modifier.size(220.dp))
                        Text(app.shareUrl, style = MaterialTheme.typography.bodySmall)
                    }
                },
                confirmButton = { TextButton(onClick = { showQr.value = false }) { Text(label(language, "关闭", "Close", "閉じる")) } }
            )
        }
    }
}

/** Icon, name, tagline, version, size, category and, when installed, the installed version. */
@Composable
fun DetailCardContent(language: AppLanguage, installedVersion: InstalledAppVersion?, app: AppDetail) {
    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        AppIcon(app.iconUrl, Modifier.size(72.dp))
        Spacer(Modifier.width(14.dp))
        Column {
            Text(app.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(app.tagline)
            Spacer(Modifier.height(6.dp))
            Text("${label(language, "版本", "Version", "バージョン")} ${app.versionName} (${app.versionCode})", style = MaterialTheme.typography.labelMedium)
            app.apkSize?.let { Text(String.format(Locale.ROOT, "%.1f MB", it / 1_048_576.0), style = MaterialTheme.typography.labelMedium) }
            Text("${app.category} · ${appTypeLabel(language, app.appType)}", style = MaterialTheme.typography.labelMedium)
            installedVersion?.let {
                Text("${label(language, "已安装", "Installed", "インストール済み")} ${it.versionName} (${it.versionCode})", style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

/** The QR code of text as a black-on-white bitmap. */
private fun qrBitmap(text: String): Bitmap {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 256, 256)
    val pixels = IntArray(matrix.width * matrix.height) { if (matrix[it % matrix.width, it / matrix.width]) -0x1000000 else -0x1 }
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}
