/*
 * Holds an app's editable fields. Unlike AppSummary, externalUrl here is non-null.
 */
package com.fenririx.android.data

data class EditorData(
    val name: String, 
    val tagline: String, 
    val category: String, 
    val packageName: String, 
    val versionName: String, 
    val versionCode: Int,
    val appType: String = "android",
    val externalUrl: String = "",
)
