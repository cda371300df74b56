/*
 * Immutable holder for a developer's display name, handle and bio text.
 */
package com.fenririx.android.data

data class DeveloperProfile(
    val displayName: String,
    val handle: String,
    val bio: String,
)
