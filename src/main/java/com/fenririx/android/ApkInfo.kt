/*
 * Pairs a package name with an integer version code.
 */
package com.fenririx.android

internal data class ApkInfo(val packageName: String, val versionCode: Int)
