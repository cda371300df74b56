package com.fenririx.android

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenririx.android.data.EditorData

/** The editor for "edit/new" and "edit/{id}"; it owns the states and pickers its parts take. */
@Composable
internal fun EditorScreen(id: String, state: AppUiState, language: AppLanguage, viewModel: AppViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val isEditing = id != "new"
    val name = rememberSaveable { mutableStateOf("") }
    val tagline = rememberSaveable { mutableStateOf("") }
    val category = rememberSaveable { mutableStateOf("") }
    val externalUrl = rememberSaveable { mutableStateOf("") }
    val appType = rememberSaveable { mutableStateOf("android") }
    val icon = remember { mutableStateOf<Uri?>(null) }
    val screenshots = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val apk = remember { mutableStateOf<Uri?>(null) }
    val iconPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { if (it != null) icon.value = it }
    val screenshotPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { if (it.isNotEmpty()) screenshots.value = it }
    val apkPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { if (it != null) apk.value = it }
    // The list gives the slug that the detail is loaded by; the detail fills the fields.
    val slug = state.myApps.firstOrNull { it.id == id }?.slug
    LaunchedEffect(slug) { if (slug != null) viewModel.loadDetail(slug) }
    val current = state.selectedApp?.takeIf { isEditing && it.id == id }
    LaunchedEffect(current?.id) {
        if (current != null) {
            name.value = current.name
            tagline.value = current.tagline
            category.value = current.category
            externalUrl.value = current.externalUrl.orEmpty()
            appType.value = current.appType
        }
    }
    Column(Modifier.fillMaxSize()) {
        ScreenHeader(if (isEditing) label(language, "编辑 App", "Edit app", "アプリを編集") else label(language, "发布 App", "Publish app", "アプリを公開"), language, onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            EditorBasicInfoContent(language, name, tagline, category, externalUrl, appType, apk)()
            EditorLaunchAssetsContent(language, isEditing, current, iconPicker, screenshotPicker, apkPicker, appType, icon, screenshots, apk).Content()
            Column(Modifier.padding(16.dp)) {
                if (state.isSaving) {
                    Text("${label(language, "上传中", "Uploading", "アップロード中")} ${state.uploadProgress}%")
                    LinearProgressIndicator({ state.uploadProgress / 100f }, Modifier.fillMaxWidth())
                }
                Button(
                    onClick = {
                        viewModel.saveApp(
                            context = context,
                            existingId = current?.id,
                            data = EditorData(
                                name.value.trim(), tagline.value.trim(), category.value.trim(),
                                current?.packageName.orEmpty(), current?.versionName.orEmpty(), current?.versionCode ?: 0,
                                appType.value, externalUrl.value.trim()
                            ),
                            icon = icon.value,
                            screenshots = screenshots.value,
                            apk = apk.value,
                            hasExistingApk = current?.apkSize != null,
                            onDone = onBack
                        )
                    },
                    // An edit waits for the app's detail, so its current files are known.
                    enabled = !state.isSaving && (!isEditing || current != null),
                    modifier = Modifier.fillMaxWidth()
                ) { Text(label(language, "保存", "Save", "保存")) }
            }
        }
    }
    state.versionDowngradeWarning?.let { warning ->
        AlertDialog(
            onDismissRequest = { viewModel.cancelVersionDowngrade() },
            title = { Text(label(language, "版本降级", "Version downgrade", "バージョンのダウングレード")) },
            text = {
                Text(
                    label(
                        language,
                        "选择的 APK 版本号 ${warning.newVersionCode} 低于当前的 ${warning.currentVersionCode}，仍然保存吗？",
                        "The selected APK has version code ${warning.newVersionCode}, lower than the current ${warning.currentVersionCode}. Save anyway?",
                        "選択した APK のバージョン番号 ${warning.newVersionCode} は現在の ${warning.currentVersionCode} より低いです。保存しますか？"
                    )
                )
            },
            confirmButton = { TextButton(onClick = { viewModel.confirmVersionDowngrade(context, onBack) }) { Text(label(language, "仍然保存", "Save anyway", "保存する")) } },
            dismissButton = { TextButton(onClick = { viewModel.cancelVersionDowngrade() }) { Text(label(language, "取消", "Cancel", "キャンセル")) } }
        )
    }
}

@Composable
internal fun EditorField(value: String, onValueChange: (String) -> Unit, label: String, supportingText: String? = null) {
    OutlinedTextField(
        value, onValueChange, Modifier.fillMaxWidth(),
        label = { Text(label) },
        supportingText = supportingText?.let { { Text(it) } }
    )
}

/** A tappable file choice; filled ones show a check, required ones a star after the title. */
@Composable
internal fun PickerCard(title: String, subtitle: String, required: Boolean, filled: Boolean, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = if (filled) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(if (required) "$title *" else title, fontWeight = FontWeight.Bold)
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Icon(if (filled) Icons.Default.CheckCircle else Icons.Default.AddCircle, null, tint = MaterialTheme.colorScheme.primary)
        }
    }
}
