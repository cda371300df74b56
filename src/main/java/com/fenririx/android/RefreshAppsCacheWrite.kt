package com.fenririx.android

import com.fenririx.android.data.AppSummary

/**
 * Caches at most APP_PAGE_SIZE + 1 items, e.g. 21 from a 30-item list.
 */
private fun refreshAppsCacheWrite(viewModel: AppViewModel, query: String, category: String, safePage: Int, loadedApps: List<AppSummary>) {
        // One extra item is kept so the cached page can tell whether a next page exists
        viewModel.appListCache.write(query, category, safePage, loadedApps.take(APP_PAGE_SIZE + 1))
    }
