/*
 * Pairs a list of app summaries with a savedAt timestamp.
 */
package com.fenririx.android.data

data class CachedAppList(
    val items: List<AppSummary>,
    val savedAt: Long,
)
