/*
 * Holds the app store's screen state in one StateFlow and runs its server calls and its image and
 * APK preparation behind it. Each public action launches a coroutine in viewModelScope, copies the
 * current AppUiState with a loading or saving flag set, calls ApiClient through apiCall so IO
 * failures can be retried, then copies back either the result or a translated error message. The
 * public app list is served first from AppListCache and then from the network, and a request
 * counter drops answers to older queries. Saving copies the chosen files to the cache directory,
 * checks the APK's package and version, recompresses images to WebP, creates or updates the
 * record, uploads each file through its own session and completes the upload; a lower APK version
 * pauses this until confirmVersionDowngrade or cancelVersionDowngrade is called.
 */
package com.fenririx.android

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenririx.android.data.ApiClient
import com.fenririx.android.data.ApiException
import com.fenririx.android.data.AppListCache
import com.fenririx.android.data.EditorData
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * State changes replace _state.value with a copy instead of mutating it, and work runs in
 * viewModelScope, so it is cancelled when the ViewModel is cleared.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApiClient(application)
    /**
     * Not private, so the rest of the module shares it; refreshApps reads it before each list
     * request and writes successful responses back to it.
     */
    internal val appListCache = AppListCache(application)
    /**
     * Starts with isLoading true because init calls refreshApps at once.
     */
    private val _state = MutableStateFlow(AppUiState(isLoading = true))
    val state: StateFlow<AppUiState> = _state.asStateFlow()
    /**
     * Incremented by each refreshApps call; a launched request publishes results only while its
     * captured id still equals this value, so a slow answer to an older query or page cannot
     * overwrite a newer one.
     */
    private var appsRequestId = 0L
    /**
     * Holds the arguments of a save stopped by the version-downgrade check until the user confirms
     * or cancels it.
     */
    private var pendingSave: PendingSave? = null

    /**
     * The list request and the session restore run as separate coroutines, so neither waits for
     * the other.
     */
    init {
        refreshApps()
        viewModelScope.launch {
            // A failed restore is swallowed and leaves user null, so no error is shown at startup.
            val user = runCatching { apiCall { api.restoreSession() } }.getOrNull()
            _state.value = _state.value.copy(user = user)
            if (user != null) refreshMyApps()
        }
    }

    // Runs the block on the IO dispatcher, retrying transient network failures with the configured delays.
    private suspend fun <T> apiCall(
        retryOnNetwork: Boolean = true,
        block: () -> T
    ): T {
        // attempt counts retries made so far and is also the index into API_RETRY_DELAYS_MS, so
        // the block runs at most one more time than that list has delays; with two delays, a third
        // failure is thrown.
        var attempt = 0
        while (true) {
            try {
                return withContext(Dispatchers.IO) { block() }
            } catch (error: Throwable) {
                // Cancellation must propagate so that a cleared ViewModel stops instead of waiting
                // out a retry delay.
                if (error is CancellationException) throw error
                // ApiException and any other non-IO failure are thrown at once; an IO failure is
                // retried only while a delay is left.
                if (!retryOnNetwork || !isTransientNetworkError(error) || attempt >= API_RETRY_DELAYS_MS.size) {
                    throw error
                }
                delay(API_RETRY_DELAYS_MS[attempt])
                attempt++
            }
        }
    }

    /**
     * Walks the cause chain and lets the first ApiException or IOException found decide: an
     * IOException wrapping an ApiException counts as transient, while an ApiException wrapping an
     * IOException does not. A chain with neither is not transient.
     */
    private fun isTransientNetworkError(error: Throwable): Boolean {
        var cause: Throwable? = error
        while (cause != null) {
            if (cause is ApiException) return false
            if (cause is IOException) return true
            cause = cause.cause
        }
        return false
    }

    /**
     * Picks one of the three translations through label, using the language currentAppLanguage
     * returns.
     */
    private fun msg(chinese: String, english: String, japanese: String): String =
        label(currentAppLanguage(), chinese, english, japanese)

    /**
     * The check failures in saveApp reach the user through here, and they show their own
     * translated messages because they are not IO errors.
     */
    private fun userFacingMessage(error: Throwable, fallback: String): String =
        if (isTransientNetworkError(error)) {
            msg("网络不稳定，请稍后重试", "Network is unstable, please try again later", "ネットワークが不安定です。しばらくしてから再試行してください")
        } else {
            error.message ?: fallback
        }

    fun clearError() {
        _state.value = _state.value.copy(error = null)
    }

    /**
     * A page below zero is treated as page zero. Each call clears the shown list, so items from a
     * previous query are never shown while the new ones load.
     */
    fun refreshApps(query: String = "", category: String = "", page: Int = 0) {
        val safePage = page.coerceAtLeast(0)
        // Taken before the coroutine starts, so the id belongs to this call even if another
        // refresh begins before this one resumes.
        val requestId = ++appsRequestId
        viewModelScope.launch {
            _state.value = _state.value.copy(
                isLoading = true,
                error = null,
                appsPage = safePage,
                apps = emptyList(),
                hasNextAppsPage = false
            )
            // The disk read runs off the main thread, and the id check after it drops this request
            // if a newer refresh started in the meantime.
            val cachedApps = withContext(Dispatchers.IO) {
                appListCache.read(query, category, safePage)
            }
            if (requestId != appsRequestId) return@launch
            if (cachedApps != null) {
                // Cached items are shown while loading stays true until the network answers. The
                // cache keeps up to 21 items, so hasNextAppsPage works the same as for a fresh response.
                _state.value = _state.value.copy(
                    apps = cachedApps.items.take(APP_PAGE_SIZE),
                    appsPage = safePage,
                    hasNextAppsPage = cachedApps.items.size > APP_PAGE_SIZE
                )
            }
            // One extra item is requested to tell whether another page exists.
            val response = runCatching { apiCall { api.listApps(query, category, APP_PAGE_SIZE + 1, safePage * APP_PAGE_SIZE) } }
            // The offset is page × APP_PAGE_SIZE, so page 2 skips two full pages; when the fetched
            // list is longer than a page, the extra item only sets hasNextAppsPage and is never
            // shown.
            response.onSuccess {
                if (requestId == appsRequestId) {
                    // All 21 fetched items are cached so that hasNextAppsPage can be worked out from the
                    // cache later.
                    viewModelScope.launch(Dispatchers.IO) {
                        // Launched on its own, so publishing the list below does not wait for the
                        // disk write.
                        appListCache.write(query, category, safePage, it)
                    }
                    _state.value = _state.value.copy(
                        apps = it.take(APP_PAGE_SIZE),
                        appsPage = safePage,
                        hasNextAppsPage = it.size > APP_PAGE_SIZE,
                        isLoading = false
                    )
                }
            }
            response.onFailure {
                if (requestId == appsRequestId) {
                    // A failure keeps any cached items already shown and only clears the loading
                    // flag and adds the error.
                    _state.value = _state.value.copy(isLoading = false, error = userFacingMessage(it, msg("加载失败", "Couldn't load", "読み込めませんでした")))
                }
            }
        }
    }

    /**
     * Unlike the other loaders it leaves isLoading alone, so it can run beside them; a failure
     * only sets error.
     */
    fun refreshMyApps() {
        viewModelScope.launch {
            runCatching { apiCall { api.listMyApps() } }
                .onSuccess { _state.value = _state.value.copy(myApps = it) }
                .onFailure { _state.value = _state.value.copy(error = userFacingMessage(it, msg("加载失败", "Couldn't load", "読み込めませんでした"))) }
        }
    }

    /**
     * selectedApp keeps its old value until the new detail arrives.
     */
    fun loadDetail(slug: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            runCatching { apiCall { api.getApp(slug) } }
                .onSuccess { _state.value = _state.value.copy(selectedApp = it, isLoading = false) }
                .onFailure { _state.value = _state.value.copy(isLoading = false, error = userFacingMessage(it, msg("加载失败", "Couldn't load", "読み込めませんでした"))) }
        }
    }

    /**
     * The result is split into the profile and that developer's apps, and both are set in one
     * copy.
     */
    fun loadDeveloper(handle: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            runCatching { apiCall { api.getDeveloper(handle) } }
                .onSuccess { (user, apps) ->
                    _state.value = _state.value.copy(developerProfile = user, developerApps = apps, isLoading = false)
                }
                .onFailure { _state.value = _state.value.copy(isLoading = false, error = userFacingMessage(it, msg("加载开发者失败", "Couldn't load this developer", "開発者を読み込めませんでした"))) }
        }
    }

    /**
     * onDone runs only after a successful sign-in, once user is set and the own-apps fetch has
     * been started but not finished.
     */
    fun login(email: String, password: String, onDone: () -> Unit) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            runCatching { apiCall { api.login(email, password) } }
                .onSuccess {
                    _state.value = _state.value.copy(user = it, isLoading = false)
                    refreshMyApps()
                    onDone()
                }
                .onFailure { _state.value = _state.value.copy(isLoading = false, error = userFacingMessage(it, msg("登录失败", "Couldn't sign in", "ログインできませんでした"))) }
        }
    }

    fun register(email: String, password: String, displayName: String, handle: String, onDone: () -> Unit) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            // Sent without network retries, like the other calls here that create data: reports,
            // new app records, upload sessions and completeUpload.
            runCatching { apiCall(retryOnNetwork = false) { api.register(email, password, displayName, handle) } }
                .onSuccess {
                    _state.value = _state.value.copy(user = it, isLoading = false)
                    refreshMyApps()
                    onDone()
                }
                .onFailure { _state.value = _state.value.copy(isLoading = false, error = userFacingMessage(it, msg("注册失败", "Couldn't create the account", "登録できませんでした"))) }
        }
    }

    fun logout() {
        // The server result is ignored, so local state is reset to a default AppUiState even when
        // the logout request fails.
        viewModelScope.launch { runCatching { apiCall(retryOnNetwork = false) { api.logout() } }; _state.value = AppUiState() }
    }

    fun deleteApp(id: String) {
        viewModelScope.launch {
            runCatching { apiCall { api.deleteApp(id) } }
                .onSuccess { refreshMyApps() }
                .onFailure { _state.value = _state.value.copy(error = userFacingMessage(it, msg("删除失败", "Couldn't delete", "削除できませんでした"))) }
        }
    }

    /**
     * Nothing was sent to the server for the dropped save, because the downgrade check runs before
     * any server call.
     */
    fun cancelVersionDowngrade() {
        pendingSave = null
        _state.value = _state.value.copy(versionDowngradeWarning = null)
    }

    /**
     * Does nothing when no save is pending. The pending save is cleared before replaying, so a
     * second confirm cannot start a second save.
     */
    fun confirmVersionDowngrade(context: Context, onDone: () -> Unit) {
        val pending = pendingSave ?: return
        pendingSave = null
        _state.value = _state.value.copy(versionDowngradeWarning = null)
        // The replay starts again from the original URIs, so the APK is copied and read again;
        // allowVersionDowngrade lets it pass the version check this time.
        saveApp(
            context = context,
            existingId = pending.existingId,
            data = pending.data,
            icon = pending.icon,
            screenshots = pending.screenshots,
            apk = pending.apk,
            hasExistingApk = pending.hasExistingApk,
            allowVersionDowngrade = true,
            onDone = onDone
        )
    }

    fun reportApp(id: String, reason: String) {
        viewModelScope.launch {
            runCatching { apiCall(retryOnNetwork = false) { api.report(id, reason) } }
                .onFailure { _state.value = _state.value.copy(error = userFacingMessage(it, msg("举报失败", "Couldn't send the report", "報告を送信できませんでした"))) }
        }
    }

    /**
     * The order matters: files are copied and checked locally, then the app record is created
     * (existingId null) or updated, then each file is uploaded through its own session, and
     * completeUpload is sent last with the session list. onDone runs only on success.
     */
    fun saveApp(
        context: Context,
        existingId: String?,
        data: EditorData,
        icon: Uri?,
        screenshots: List<Uri>,
        apk: Uri?,
        hasExistingApk: Boolean = false,
        allowVersionDowngrade: Boolean = false,
        onDone: () -> Unit
    ) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isSaving = true, uploadProgress = 0, error = null)
            runCatching<Unit> {
                // Any type other than ios or website, after trimming and lowercasing, counts as
                // Android, and only Android types take an APK.
                val androidApp = data.appType.isAndroidAppType()
                // The uploads go in this order: icon, then the screenshots as given, then the APK.
                // The progress slices follow this order.
                val uploads = buildList {
                    icon?.let { add(LocalUpload("icon", it, context.displayName(it), "image/*")) }
                    screenshots.forEach { add(LocalUpload("screenshot", it, context.displayName(it), "image/*")) }
                    if (androidApp) {
                        apk?.let { add(LocalUpload("apk", it, context.displayName(it), "application/vnd.android.package-archive")) }
                    }
                }
                // A failed check throws IllegalStateException with translated text, which
                // onFailure shows as is.
                check(uploads.any { it.kind == "icon" } || existingId != null) { msg("新 App 必须上传图标", "New apps need an icon", "新しいアプリにはアイコンが必要です") }
                // An update may keep its earlier APK when hasExistingApk is true and no new one is
                // chosen.
                check(!androidApp || apk != null || hasExistingApk) { msg("Android App 必须上传 APK", "Android apps need an APK", "Android アプリには APK が必要です") }
                val apkUpload = uploads.firstOrNull { it.kind == "apk" }
                // The APK is copied first because PackageManager reads it from a file path.
                val apkTempFile = apkUpload?.let { withContext(Dispatchers.IO) { copyToCache(context, it.uri, it.name) } }
                try {
                    val apkInfo = apkTempFile?.let { withContext(Dispatchers.IO) { readApkInfo(context, it) } }
                    // A blank package name in the form accepts whatever the APK declares, while a
                    // filled-in one must match it exactly.
                    if (apkInfo != null && data.packageName.isNotBlank() && data.packageName != apkInfo.packageName) {
                        throw IllegalStateException(
                            msg(
                                "APK 包名不一致：当前 App 是 ${data.packageName}，选择的 APK 是 ${apkInfo.packageName}",
                                "APK package name mismatch: this app is ${data.packageName}, the selected APK is ${apkInfo.packageName}",
                                "APK のパッケージ名が一致しません。このアプリは ${data.packageName}、選択した APK は ${apkInfo.packageName} です"
                            )
                        )
                    }
                    // A lower version code on an existing app waits for the user's confirmation.
                    if (existingId != null && apkInfo != null && !allowVersionDowngrade && apkInfo.versionCode < data.versionCode) {
                        // return@launch leaves the whole coroutine, so neither onSuccess nor
                        // onFailure runs and isSaving is cleared here; the finally blocks still
                        // delete the APK copy.
                        pendingSave = PendingSave(existingId, data, icon, screenshots, apk, hasExistingApk)
                        _state.value = _state.value.copy(
                            isSaving = false,
                            versionDowngradeWarning = VersionDowngradeWarning(data.versionCode, apkInfo.versionCode)
                        )
                        return@launch
                    }
                    // The APK's package name and version code replace the form values, so the
                    // server receives what the file declares.
                    val effectiveData = if (apkInfo == null) data else data.copy(
                        packageName = apkInfo.packageName,
                        versionCode = apkInfo.versionCode
                    )
                    // Filled as each file is prepared, so the finally below deletes every image
                    // copy made so far, even when a later one fails.
                    val preparedUploads = mutableListOf<PreparedUpload>()
                    try {
                        uploads.forEach { upload ->
                            preparedUploads.add(
                                if (upload.kind == "apk") {
                                    // The APK is sent from its checked cache copy instead of being
                                    // copied again.
                                    PreparedUpload(
                                        kind = upload.kind,
                                        name = upload.name,
                                        contentType = upload.contentType,
                                        file = checkNotNull(apkTempFile) { msg("APK 文件不可用", "APK file is unavailable", "APK ファイルを利用できません") }
                                    )
                                } else {
                                    withContext(Dispatchers.IO) {
                                        prepareImageUpload(context, upload)
                                    }
                                }
                            )
                        }

                        // Creating a new app is not retried, while updating an existing one is.
                        val detail = apiCall(retryOnNetwork = existingId != null) { if (existingId == null) api.createApp(effectiveData) else api.updateApp(existingId, effectiveData) }
                        // The uploads run one after another: each session is created once, and
                        // then its file upload may be retried.
                        val sessions = preparedUploads.mapIndexed { index, item ->
                            val session = apiCall(retryOnNetwork = false) { api.createUploadSession(detail.id, item.kind, item.name, item.contentType, item.file.length()) }
                            apiCall {
                                api.uploadFile(session, item.file, item.contentType) {
                                    // Each file gets an equal share of 100; with three uploads, a
                                    // value of 50 from the second file (index 1) gives (100 + 50)
                                    // / 3 = 50.
                                    val done = (index * 100 + it.toInt()) / preparedUploads.size.coerceAtLeast(1)
                                    _state.value = _state.value.copy(uploadProgress = done)
                                }
                            }
                            session
                        }
                        // An update with no new files skips completeUpload, while a new app always
                        // sends it.
                        if (sessions.isNotEmpty() || existingId == null) apiCall(retryOnNetwork = false) { api.completeUpload(detail.id, sessions, effectiveData) }
                    } finally {
                        // The APK copy is skipped here and deleted by the outer finally, which
                        // also covers the paths that never reach this block.
                        preparedUploads.forEach { if (it.file != apkTempFile) it.file.delete() }
                    }
                } finally {
                    apkTempFile?.delete()
                }
            }.onSuccess {
                _state.value = _state.value.copy(isSaving = false, uploadProgress = 100)
                refreshMyApps()
                // The public list is reloaded with default arguments, so it goes back to the first
                // page with no query or category.
                refreshApps()
                onDone()
            }.onFailure {
                _state.value = _state.value.copy(isSaving = false, error = userFacingMessage(it, msg("保存失败", "Couldn't save", "保存できませんでした")))
            }
        }
    }

    /**
     * The provider query may return null; the cursor is closed by use. With no usable display
     * name, the last path segment is used, and "upload" when there is none.
     */
    private fun Context.displayName(uri: Uri): String {
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) {
                val value = it.getString(0)
                if (!value.isNullOrBlank()) return value
            }
        }
        return uri.lastPathSegment?.substringAfterLast('/') ?: "upload"
    }

    /**
     * photo.jpg becomes photo.webp, a name without a dot just gains .webp, and .png becomes
     * image.webp.
     */
    private fun webpName(name: String): String =
        name.substringBeforeLast('.', name).ifBlank { "image" } + ".webp"

    // Tries to recompress the image as WebP; falls back to uploading the original file.
    internal fun prepareImageUpload(context: Context, upload: LocalUpload): PreparedUpload {
        // Cancellation, SecurityException and OutOfMemoryError are rethrown; any other compression
        // error gives null, so an image the decoder rejects is still uploaded unchanged.
        val compressed = try {
            compressImageToCache(context, upload.uri, upload.kind)
        } catch (error: Throwable) {
            if (error is CancellationException || error is SecurityException || error is OutOfMemoryError) throw error
            null
        }
        // A compressed file is renamed to .webp and typed image/webp, while the fallback keeps its
        // original name and gets a guessed type.
        if (compressed != null) {
            return PreparedUpload(upload.kind, webpName(upload.name), "image/webp", compressed)
        }
        val copied = copyToCache(context, upload.uri, upload.name)
        return PreparedUpload(upload.kind, upload.name, imageContentType(context, upload.uri, upload.name), copied)
    }

    private fun imageContentType(context: Context, uri: Uri, name: String): String {
        val type = context.contentResolver.getType(uri)?.lowercase(Locale.ROOT)
        if (!type.isNullOrBlank() && type != "image/*" && type.startsWith("image/")) return type
        return when (name.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "webp" -> "image/webp"
            "gif" -> "image/gif"
            "heic", "heif" -> "image/heic"
            "avif" -> "image/avif"
            else -> "image/*"
        }
    }

    /**
     * The source copy is deleted whether compression succeeds or fails, so only the WebP result is
     * left in the cache.
     */
    private fun compressImageToCache(context: Context, uri: Uri, kind: String): File {
        val source = copyToCache(context, uri, context.displayName(uri))
        try {
            return compressImageFileToCache(source, kind)
        } finally {
            source.delete()
        }
    }

    /**
     * Decodes in two passes, bounds first and then a subsampled decode, so a large photo is never
     * decoded at full size; then it applies the EXIF orientation, scales the long side down to
     * maxDimension and encodes WebP.
     */
    private fun compressImageFileToCache(source: File, kind: String): File {
        val maxDimension = if (kind == "icon") ICON_MAX_DIMENSION else SCREENSHOT_MAX_DIMENSION
        val quality = if (kind == "icon") ICON_WEBP_QUALITY else SCREENSHOT_WEBP_QUALITY
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.absolutePath, bounds)
        // A file the decoder cannot read gives zero or negative bounds; the throw here makes
        // prepareImageUpload fall back to the raw copy.
        check(bounds.outWidth > 0 && bounds.outHeight > 0) { msg("图片格式无效", "Invalid image format", "画像形式が無効です") }
        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = calculateSampleSize(bounds.outWidth, bounds.outHeight, maxDimension)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val decoded = BitmapFactory.decodeFile(source.absolutePath, decodeOptions)
            ?: throw IllegalStateException(msg("图片格式无效", "Invalid image format", "画像形式が無効です"))
        // Each distinct bitmap is tracked so that the finally can recycle all of them, and the
        // identity checks keep the same object from being added twice.
        val bitmaps = mutableListOf(decoded)
        var output: File? = null
        try {
            var bitmap = orientBitmap(source, decoded)
            if (bitmap !== decoded) bitmaps.add(bitmap)
            // A 2000-pixel long side with a maximum of 1000 gives a scale of 0.5; an image already
            // within the limit keeps a scale of 1 and is not rescaled.
            val scale = minOf(1f, maxDimension.toFloat() / maxOf(bitmap.width, bitmap.height))
            if (scale < 1f) {
                val scaled = Bitmap.createScaledBitmap(
                    bitmap,
                    (bitmap.width * scale).toInt().coerceAtLeast(1),
                    (bitmap.height * scale).toInt().coerceAtLeast(1),
                    true
                )
                if (scaled !== bitmap) bitmaps.add(scaled)
                bitmap = scaled
            }
            // The output goes next to the source copy, in the cache directory that copyToCache
            // uses.
            val cacheDir = source.parentFile
                ?: throw IllegalStateException(msg("图片缓存目录不可用", "Image cache directory is unavailable", "画像キャッシュフォルダを利用できません"))
            val file = File.createTempFile("fenririx-image-", ".webp", cacheDir)
            output = file
            FileOutputStream(file).use { stream ->
                check(bitmap.compress(webpFormat(), quality, stream)) { msg("图片压缩失败", "Couldn't compress the image", "画像を圧縮できませんでした") }
            }
            return file
        } catch (error: Throwable) {
            // A partly written output file is removed before the error propagates.
            output?.delete()
            throw error
        } finally {
            bitmaps.asReversed().forEach { if (!it.isRecycled) it.recycle() }
        }
    }

    // Halves the decode size until the larger side is at most twice the target.
    private fun calculateSampleSize(width: Int, height: Int, maxDimension: Int): Int {
        // A 4000 × 3000 image with a maximum of 1000 stops at 2, since 4000 / 2 = 2000 is not
        // above 2000, and decodes at 2000 × 1500 before the exact scaling.
        var sampleSize = 1
        while (maxOf(width, height) / sampleSize > maxDimension * 2) sampleSize *= 2
        return sampleSize
    }

    /**
     * Unreadable EXIF counts as normal. Only the five listed orientations are applied, and any
     * other value returns the same bitmap, which the caller detects by identity.
     */
    private fun orientBitmap(source: File, bitmap: Bitmap): Bitmap {
        val orientation = runCatching {
            ExifInterface(source.absolutePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }.getOrNull() ?: ExifInterface.ORIENTATION_NORMAL
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
            else -> return bitmap
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Android R and newer use WEBP_LOSSY, and older versions use the deprecated WEBP constant,
     * which is why the warning is suppressed.
     */
    @Suppress("DEPRECATION")
    private fun webpFormat(): Bitmap.CompressFormat =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Bitmap.CompressFormat.WEBP_LOSSY else Bitmap.CompressFormat.WEBP

    /**
     * The temp file takes the name's extension when it has at most eight characters, otherwise
     * .bin, so app.apk gives a .apk file. On any failure, including a null stream from the
     * resolver, the file is deleted before the error is rethrown.
     */
    internal fun copyToCache(context: Context, uri: Uri, name: String): File {
        val extension = name.substringAfterLast('.', "").takeIf { it.length <= 8 }?.let { ".$it" } ?: ".bin"
        val file = File.createTempFile("fenririx-", extension, context.cacheDir)
        try {
            val input = context.contentResolver.openInputStream(uri)
                ?: throw IllegalStateException(msg("无法读取选择的文件", "Couldn't read the selected file", "選択したファイルを読み込めません"))
            input.use { stream ->
                FileOutputStream(file).use { output -> stream.copyTo(output) }
            }
            return file
        } catch (error: Throwable) {
            file.delete()
            throw error
        }
    }

    /**
     * " iOS " and "Website" are not Android types; any other value, blank included, is.
     */
    private fun String.isAndroidAppType(): Boolean {
        val normalizedType = trim().lowercase(Locale.ROOT)
        return normalizedType != "ios" && normalizedType != "website"
    }

    /**
     * Reads the archive with flags 0 and the deprecated int versionCode. Missing info, a blank
     * package name or a version code below 1 throws with a translated message that saveApp shows.
     */
    @Suppress("DEPRECATION")
    internal fun readApkInfo(context: Context, file: File): ApkInfo {
        val info = context.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
            ?: throw IllegalStateException(
                msg(
                    "无法读取 APK 包名，请选择有效的 Android 安装包",
                    "Couldn't read the APK package name. Choose a valid Android package",
                    "APK のパッケージ名を読み込めません。有効な Android パッケージを選んでください"
                )
            )
        val packageName = info.packageName?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw IllegalStateException(msg("APK 中没有有效的包名", "The APK has no valid package name", "APK に有効なパッケージ名がありません"))
        check(info.versionCode >= 1) { msg("APK 中没有有效的版本号", "The APK has no valid version code", "APK に有効なバージョン番号がありません") }
        return ApkInfo(packageName, info.versionCode)
    }
}
