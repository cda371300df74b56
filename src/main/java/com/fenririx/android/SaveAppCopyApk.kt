/*
 * Delegates to copyToCache with the upload's uri and name, returning the File.
 */
package com.fenririx.android

import android.content.Context

import java.io.File

private fun saveAppCopyApk(viewModel: AppViewModel, context: Context, upload: LocalUpload): File = viewModel.copyToCache(context, upload.uri, upload.name)
