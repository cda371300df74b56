/*
 * Holds one app's full details, including its developer profile, screenshot URLs and an optional
 * APK size; appType defaults to "android" and externalUrl to null when omitted.
 */
package com.fenririx.android.data

data class AppDetail(
    val id: String,
    val slug: String,
    val name: String,
    val tagline: String,
    val description: String,
    val category: String,
    val packageName: String,
    val versionName: String,
    val versionCode: Int,
    val iconUrl: String?,
    val screenshots: List<String>,
    val downloadUrl: String,
    val shareUrl: String,
    val apkSize: Long?,
    val createdAt: String,
    val updatedAt: String,
    val developer: DeveloperProfile,
    val appType: String = "android",
    val externalUrl: String? = null,
)
