/*
 * Supplies the app-wide Coil image loader, which Coil requests from the Application, with bounded
 * memory and disk caches.
 */
package com.fenririx.android

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache

class FenriRixApplication : Application(), ImageLoaderFactory {
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.25).build() }
        .diskCache { DiskCache.Builder().directory(cacheDir.resolve("fenririx_image_cache")).maxSizeBytes(128L * 1024L * 1024L).build() }
        .build()
}
