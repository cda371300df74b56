/*
 * Exposes viewModel.loadDeveloper as a plain (String) -> Unit function object.
 */
package com.fenririx.android

internal class LoadDeveloperFunction(
    private val viewModel: AppViewModel,
) : (String) -> Unit {
    override fun invoke(handle: String) {
        viewModel.loadDeveloper(handle)
    }
}
