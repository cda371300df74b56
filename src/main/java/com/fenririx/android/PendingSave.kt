/*
 * Bundles an editor save's data with its chosen icon, screenshot and APK Uris.
 */
package com.fenririx.android

import android.net.Uri
import com.fenririx.android.data.EditorData

internal data class PendingSave(
    val existingId: String?,
    val data: EditorData,
    val icon: Uri?,
    val screenshots: List<Uri>,
    val apk: Uri?,
    val hasExistingApk: Boolean,
)
