/*
 * Hands a local upload to prepareImageUpload and returns the PreparedUpload.
 */
package com.fenririx.android

import android.content.Context

private fun saveAppPrepareUpload(
        viewModel: AppViewModel,
        context: Context,
        upload: LocalUpload
    ): PreparedUpload = viewModel.prepareImageUpload(context, upload)
