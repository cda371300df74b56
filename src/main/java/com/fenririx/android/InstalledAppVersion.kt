package com.fenririx.android

/**
 * versionCode is Long, unlike VersionDowngradeWarning's Int codes.
 */
data class InstalledAppVersion(
    val versionCode: Long,
    val versionName: String,
)
