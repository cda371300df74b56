/*
 * Draws the home list and the UI pieces it shares with the developer page. HomeScreen keeps the
 * typed query and category in saveable state. The search button sends both to onSearch, and the
 * page controls read them so paging keeps the same filter. Rows come from AppItemContent over the
 * list being shown, and AppCard, AppIcon, appTypeLabel and EmptyState render a single app or an
 * empty list. DeveloperScreen asks loadDeveloper for its handle whenever the handle changes, and
 * shows a profile only once that profile's handle matches.
 */
package com.fenririx.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.fenririx.android.data.AppSummary

/**
 * The home list: title with refresh and Mine actions, two filter fields, an optional loading bar,
 * the apps, and page controls. All work is done by the callbacks; this screen only holds the typed
 * text.
 */
@Composable
fun HomeScreen(
    state: AppUiState,
    language: AppLanguage,
    onRefresh: () -> Unit,
    onSearch: (String, String) -> Unit,
    onPage: (String, String, Int) -> Unit,
    onAppClick: (String) -> Unit,
    onMine: () -> Unit
) {
    // PageControls reads these when a page button is pressed, so paging keeps the search.
    val query = rememberSaveable { mutableStateOf("") }
    // rememberSaveable lets both fields survive activity recreation, not just recomposition.
    val category = rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("FenriRix", language, null) {
            IconButton(onClick = onRefresh) { Icon(Icons.Default.Refresh, label(language, "刷新", "Refresh", "更新")) }
            IconButton(onClick = onMine) { Icon(Icons.Default.Person, label(language, "我的", "Mine", "マイページ")) }
        }
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(query.value, { query.value = it }, Modifier.weight(1f), label = { Text(label(language, "搜索", "Search", "検索")) }, singleLine = true)
            OutlinedTextField(category.value, { category.value = it }, Modifier.weight(1f), label = { Text(label(language, "分类", "Category", "カテゴリ")) }, singleLine = true)
            // Typing alone fetches nothing. Only this button sends the query and category
            // together.
            IconButton(onClick = { onSearch(query.value, category.value) }) { Icon(Icons.Default.Search, label(language, "搜索", "Search", "検索")) }
        }
        // The bar sits above the list, so apps already loaded stay visible while a refresh runs.
        if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 8.dp))
        // weight(1f) gives the list the space left under the header and the fields.
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            val appItem = AppItemContent(state.apps, language, onAppClick)
            items(state.apps.size) { appItem(this, it) }
            // The empty text waits until loading ends, so it never flashes during the first fetch.
            if (state.apps.isEmpty() && !state.isLoading) item { EmptyState(label(language, "没有找到 App", "No apps found", "アプリが見つかりません")) }
            val pageControls = PageControls(state, onPage, query, category, language)
            // Page controls are always the last item, even when the list is empty.
            item { pageControls(this) }
        }
    }
}

/** A screen's title row: back arrow when onBack is given, then the title and the actions. */
@Composable
internal fun ScreenHeader(title: String, language: AppLanguage, onBack: (() -> Unit)?, actions: @Composable RowScope.() -> Unit = {}) {
    // The title takes weight(1f), which pushes the actions to the right edge whether or not a back
    // arrow is present.
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        if (onBack != null) IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, label(language, "返回", "Back", "戻る")) }
        Text(title, Modifier.weight(1f).padding(horizontal = 12.dp), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        actions()
    }
}

/**
 * A clickable card with the icon, the name, a tagline capped at two lines, and one line of
 * category, type and developer.
 */
@Composable
fun AppCard(app: AppSummary, language: AppLanguage, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp)) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            AppIcon(app.iconUrl, Modifier.size(56.dp))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(app.name, fontWeight = FontWeight.Bold)
                Text(app.tagline, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2)
                Spacer(Modifier.height(4.dp))
                Text(
                    "${app.category} · ${appTypeLabel(language, app.appType)} · ${app.developerName}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}

/** The app's icon through Coil; a plain rounded block stands in while loading or without an icon. */
@Composable
fun AppIcon(url: String?, modifier: Modifier = Modifier) {
    // One flat colour block serves as placeholder, error image and fallback. The fallback is used
    // when url is null.
    val placeholder = ColorPainter(MaterialTheme.colorScheme.primaryContainer)
    AsyncImage(
        model = url,
        contentDescription = null,
        modifier = modifier.clip(RoundedCornerShape(14.dp)),
        placeholder = placeholder,
        error = placeholder,
        fallback = placeholder,
        contentScale = ContentScale.Crop
    )
}

/**
 * The type is trimmed and lower-cased, so " IOS " matches "ios" and "Website" matches "website".
 * Any other value, including an empty one, is labelled "Android".
 */
fun appTypeLabel(language: AppLanguage, appType: String): String = when (appType.trim().lowercase()) {
    "ios" -> "iOS"
    "website" -> label(language, "网站", "Website", "ウェブ")
    else -> "Android"
}

/**
 * Centred, muted text spanning the full width, used as a list's only item when there is nothing to
 * show.
 */
@Composable
fun EmptyState(text: String) {
    Text(
        text,
        Modifier.fillMaxWidth().padding(32.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center
    )
}

/** A developer's page: the profile, then the developer's apps, each opening its detail. */
@Composable
internal fun DeveloperScreen(
    handle: String,
    state: AppUiState,
    language: AppLanguage,
    loadDeveloper: (String) -> Unit,
    onBack: () -> Unit,
    onAppClick: (String) -> Unit
) {
    // Keyed on handle, so the load runs once per developer and runs again when navigation switches
    // to another handle. Plain recomposition does not reload.
    LaunchedEffect(handle) { loadDeveloper(handle) }
    // A profile left from another developer's page is not shown.
    val profile = state.developerProfile?.takeIf { it.handle == handle }
    Column(Modifier.fillMaxSize()) {
        ScreenHeader(profile?.displayName ?: label(language, "开发者", "Developer", "開発者"), language, onBack)
        // The loading bar shows even before any profile has arrived.
        if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Without a matching profile, nothing appears below the header. This keeps another
        // developer's app list from being shown under this handle.
        if (profile != null) {
            Column(Modifier.fillMaxWidth().padding(16.dp).clip(RoundedCornerShape(18.dp)).background(MaterialTheme.colorScheme.secondaryContainer).padding(16.dp)) {
                Text("@${profile.handle}", color = MaterialTheme.colorScheme.onSecondaryContainer, fontWeight = FontWeight.Bold)
                if (profile.bio.isNotBlank()) Text(profile.bio, color = MaterialTheme.colorScheme.onSecondaryContainer)
            }
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                val appItem = AppItemContent(state.developerApps, language, onAppClick)
                items(state.developerApps.size) { appItem(this, it) }
                // Unlike the home list, this empty text ignores isLoading, because it only appears
                // once the profile has loaded.
                if (state.developerApps.isEmpty()) item { EmptyState(label(language, "还没有 App", "No apps yet", "アプリはまだありません")) }
            }
        }
    }
}
