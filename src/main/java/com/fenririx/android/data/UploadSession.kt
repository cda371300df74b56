/*
 * Describes an upload session: its id, kind, upload URL and expiry string.
 */
package com.fenririx.android.data

data class UploadSession(
    val id: String,
    val kind: String,
    val uploadUrl: String,
    val expiresAt: String,
)
