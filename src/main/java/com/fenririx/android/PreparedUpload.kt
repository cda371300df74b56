package com.fenririx.android

import java.io.File

/**
 * Same fields as LocalUpload, but backed by a File instead of a Uri.
 */
internal data class PreparedUpload(
    val kind: String,
    val name: String,
    val contentType: String,
    val file: File,
)
