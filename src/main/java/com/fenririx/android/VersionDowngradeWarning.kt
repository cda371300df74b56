/*
 * Pairs the current and new version codes, both held as Int.
 */
package com.fenririx.android

data class VersionDowngradeWarning(
    val currentVersionCode: Int,
    val newVersionCode: Int,
)
