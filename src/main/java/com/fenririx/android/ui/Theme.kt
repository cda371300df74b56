/*
 * Supplies the app's Material 3 theme by wrapping composable content in MaterialTheme with one of
 * two fixed color schemes. The scheme is picked at composition time from the system dark-mode
 * setting, and content reads its colors from MaterialTheme.
 */
package com.fenririx.android.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Light palette; roles not named here, such as error and onError, keep the lightColorScheme
 * defaults.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF5B56D6), onPrimary = Color.White, primaryContainer = Color(0xFFE9E7FF), onPrimaryContainer = Color(0xFF26206C),
    secondary = Color(0xFF087F73), onSecondary = Color.White, secondaryContainer = Color(0xFFD0F5ED), onSecondaryContainer = Color(0xFF063B35),
    tertiary = Color(0xFFC9683E),
    background = Color(0xFFF8F8FC), onBackground = Color(0xFF1B1B24),
    surface = Color.White, onSurface = Color(0xFF1B1B24),
    surfaceVariant = Color(0xFFF0F0F7), onSurfaceVariant = Color(0xFF646475),
    errorContainer = Color(0xFFFFE8E8), onErrorContainer = Color(0xFF8B1A1A),
    outline = Color(0xFFD9D9E5)
)

/**
 * Dark palette sets fewer roles than the light one, so tertiary, onBackground, onSurface and the
 * error containers fall back to darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFB9B5FF), onPrimary = Color(0xFF2D277A), primaryContainer = Color(0xFF423D91), onPrimaryContainer = Color(0xFFE9E7FF),
    secondary = Color(0xFF8BD9CC), onSecondary = Color(0xFF003731), secondaryContainer = Color(0xFF07564D), onSecondaryContainer = Color(0xFFD0F5ED),
    background = Color(0xFF101318),
    surface = Color(0xFF191D24),
    surfaceVariant = Color(0xFF252934), onSurfaceVariant = Color(0xFFC7C6D2),
    outline = Color(0xFF454754)
)

@Composable
fun FenriRixTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read during composition, so a system theme change recomposes this
    // with the other scheme.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content
    )
}
