/*
 * Draws the launch-assets part of an app editor form as a Compose column with a heading, a hint,
 * and picker cards for the icon, screenshots and, for Android apps only, the APK. The caller
 * passes in the launchers and MutableState holders. This class only reads those states to choose
 * texts and flags, and never writes to them. Tapping a card starts the matching picker with MIME
 * filters, so any change the user makes comes back through the caller's own state.
 */
package com.fenririx.android

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenririx.android.data.AppDetail

internal class EditorLaunchAssetsContent(
    private val language: AppLanguage,
    private val isEditing: Boolean,
    private val current: AppDetail?,
    private val iconPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val screenshotPicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val apkPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val appType: MutableState<String>,
    private val icon: MutableState<Uri?>,
    private val screenshots: MutableState<List<Uri>>,
    private val apk: MutableState<Uri?>
) {
    /**
     * Because the values are read inside this composable, a change to appType, icon, screenshots
     * or apk recomposes the column and refreshes every card's subtitle and flags.
     */
    @Composable fun Content() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                label(language, "发布素材", "Launch assets", "公開素材"),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                if (appType.value == "android") {
                    // In edit mode the hint says existing files are kept, because the cards below
                    // treat a stored icon or APK on current as already supplied.
                    if (isEditing) {
                        label(
                            language,
                            "已有图标和 APK 会自动保留，选择新文件即可替换。",
                            "Existing icon and APK are kept automatically. Choose new files only if you want to replace them.",
                            "既存のアイコンと APK は自動的に保持されます。置き換える場合のみ新しいファイルを選んでください。"
                        )
                    } else {
                        label(
                            language,
                            "图标和 APK 为必填项，截图可以帮助用户建立信任。",
                            "An icon and APK are required. Screenshots help build trust.",
                            "アイコンと APK は必須です。スクリーンショットがあると信頼につながります。"
                        )
                    }
                } else {
                    label(
                        language,
                        "图标必填，截图可选，不需要上传 APK。",
                        "An icon is required and screenshots are optional. No APK is needed.",
                        "アイコンは必須、スクリーンショットは任意です。APK は不要です。"
                    )
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // The subtitle prefers the picked file's last path segment. Without a pick, it shows
            // the kept-icon text only when editing and current has an iconUrl, and otherwise the
            // choose prompt. The last flag parses as picked OR (editing AND stored icon), so
            // editing an app with an iconUrl and no new pick gives the kept text and true.
            PickerCard(
                label(language, "App 图标", "App icon", "アプリアイコン"),
                icon.value?.lastPathSegment
                    ?: if (isEditing && current?.iconUrl != null) {
                        label(
                            language,
                            "已保留当前图标，点击可替换",
                            "Current icon kept, tap to replace",
                            "現在のアイコンを保持中。タップで置き換え"
                        )
                    } else {
                        label(
                            language,
                            "选择图片，上传时自动优化为 WebP",
                            "Choose an image; upload converts it to WebP",
                            "画像を選択。アップロード時に WebP へ最適化"
                        )
                    },
                !isEditing,
                icon.value != null || isEditing && current?.iconUrl != null
            ) { iconPicker.launch(arrayOf("image/*")) }
            // The third argument is always false here. The subtitle switches from the optional
            // prompt to a count, so three picked images show "3 screenshots" in English.
            PickerCard(
                label(language, "产品截图", "Product screenshots", "スクリーンショット"),
                if (screenshots.value.isEmpty()) {
                    label(language, "可选 · 支持多选", "Optional · multiple selection", "任意 · 複数選択可")
                } else {
                    "${screenshots.value.size} ${label(language, "张截图", "screenshots", "枚のスクリーンショット")}"
                },
                false,
                screenshots.value.isNotEmpty()
            ) { screenshotPicker.launch(arrayOf("image/*")) }
            // The APK card exists only for Android apps. For other types the apk state is neither
            // shown nor changed by this class.
            if (appType.value == "android") {
                PickerCard(
                    "APK",
                    apk.value?.lastPathSegment
                        ?: if (isEditing && current?.apkSize != null) {
                            label(language, "已保留当前 APK，点击可替换", "Current APK kept, tap to replace", "現在の APK を保持中。タップで置き換え")
                        } else {
                            label(language, "选择 APK · 最大 50MB", "Choose APK · max 50MB", "APK を選択 · 最大 50MB")
                        },
                    !isEditing,
                    apk.value != null || isEditing && current?.apkSize != null
                ) {
                    // Both the APK MIME type and generic octet-stream are allowed, so files that
                    // the document provider reports as plain binary can still be picked.
                    apkPicker.launch(arrayOf("application/vnd.android.package-archive", "application/octet-stream"))
                }
            }
        }
    }
}
