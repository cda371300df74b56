/*
 * Holds one immutable snapshot of screen state; every field has a default, so AppUiState() gives
 * an empty, idle state.
 */
package com.fenririx.android

import com.fenririx.android.data.AppDetail
import com.fenririx.android.data.AppSummary
import com.fenririx.android.data.DeveloperProfile
import com.fenririx.android.data.User

/**
 * appsPage and hasNextAppsPage track paging of apps; uploadProgress starts at zero, and the user,
 * selection, error and warning fields stay null until set.
 */
data class AppUiState(
    val user: User? = null,
    val apps: List<AppSummary> = emptyList(),
    val appsPage: Int = 0,
    val hasNextAppsPage: Boolean = false,
    val myApps: List<AppSummary> = emptyList(),
    val selectedApp: AppDetail? = null,
    val developerProfile: DeveloperProfile? = null,
    val developerApps: List<AppSummary> = emptyList(),
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val uploadProgress: Int = 0,
    val error: String? = null,
    val versionDowngradeWarning: VersionDowngradeWarning? = null
)
