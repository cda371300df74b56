/*
 * Shared constants for paging, image sizing, WebP quality and API retry delays, exposed to Java as
 * AppViewModelKt.
 */
@file:JvmName("AppViewModelKt")

package com.fenririx.android

internal const val APP_PAGE_SIZE = 20

internal const val SCREENSHOT_MAX_DIMENSION = 1920

internal const val ICON_MAX_DIMENSION = 512

internal const val SCREENSHOT_WEBP_QUALITY = 82

internal const val ICON_WEBP_QUALITY = 90

internal val API_RETRY_DELAYS_MS = longArrayOf(1_000L, 2_000L)
