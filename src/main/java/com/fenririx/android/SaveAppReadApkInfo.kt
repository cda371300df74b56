/*
 * Delegates to readApkInfo to get an ApkInfo for the file.
 */
package com.fenririx.android

import android.content.Context

import java.io.File

private fun saveAppReadApkInfo(viewModel: AppViewModel, context: Context, file: File): ApkInfo = viewModel.readApkInfo(context, file)
