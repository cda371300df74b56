/*
 * Immutable value record of a user's identity and profile fields, with an optional bio.
 */
package com.fenririx.android.data

data class User(
    val id: String,
    val email: String,
    val displayName: String,
    val handle: String,
    val bio: String = ""
)
