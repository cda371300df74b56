package com.fenririx.android

import android.net.Uri

/**
 * Pairs a content Uri with its upload name and MIME type.
 */
internal data class LocalUpload(
    val kind: String,
    val uri: Uri,
    val name: String,
    val contentType: String,
)
