/*
 * Immutable record describing one listed app: display text, package and version, developer, and
 * download details.
 */
package com.fenririx.android.data

/**
 * Only the last four fields have defaults, and appType defaults to android.
 */
data class AppSummary(
    val id: String,
    val slug: String,
    val name: String,
    val tagline: String,
    val category: String,
    val packageName: String,
    val versionName: String,
    val iconUrl: String?,
    val developerName: String,
    val developerHandle: String,
    val updatedAt: String,
    val downloadCount: Int,
    val versionCode: Int = 0,
    val downloadUrl: String = "",
    val appType: String = "android",
    val externalUrl: String? = null,
)
