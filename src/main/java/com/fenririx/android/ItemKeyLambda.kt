/*
 * Maps a list index to the key computed for items[index].
 */
package com.fenririx.android

private class ItemKeyLambda(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any { override fun invoke(index: Int) = key(items[index]) }
