/*
 * Reads the cached app list for a query, category and page, or null.
 */
package com.fenririx.android

import com.fenririx.android.data.CachedAppList

private fun refreshAppsCacheRead(viewModel: AppViewModel, query: String, category: String, safePage: Int): CachedAppList? =
        viewModel.appListCache.read(query, category, safePage)
