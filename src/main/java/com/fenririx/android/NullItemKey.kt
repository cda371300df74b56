package com.fenririx.android

// Default lazy-list key: items get no explicit key.
object NullItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so the list falls back to position-based keys.
     */
    override fun invoke(item: Any?): Nothing? = null
}
