/*
 * apiCall invokes the block once, right away, returning its result unchanged.
 */
package com.fenririx.android

private suspend fun <T> apiCall(block: () -> T): T = block()
