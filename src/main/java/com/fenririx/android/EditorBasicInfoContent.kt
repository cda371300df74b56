/*
 * Renders the basic-information section of an app editor as Compose UI, reading and writing
 * MutableState values that the caller owns: name, tagline, category, app type, external URL and
 * APK. Each text field writes every edit straight into its state. The app-type chips set appType
 * and clear whichever of externalUrl or apk does not fit the chosen type. The URL field appears
 * only when appType is not "android", and its label and hint depend on whether the type is "ios".
 */
package com.fenririx.android

import android.net.Uri
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own. Because it both reads and writes the passed-in states, the caller
 * sees each change, and reads of .value here make the composable recompose when those states
 * change elsewhere.
 */
internal class EditorBasicInfoContent(private val language: AppLanguage, private val name: MutableState<String>, private val tagline: MutableState<String>, private val category: MutableState<String>, private val externalUrl: MutableState<String>, private val appType: MutableState<String>, private val apk: MutableState<Uri?>) {
    @Composable
    operator fun invoke() {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Each label call gets the current language and three texts, the second of which is
            // English.
            Text(
                label(language, "\u57fa\u672c\u4fe1\u606f", "Basic information", "\u57fa\u672c\u60c5\u5831"),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            // The field shows name.value, and the lambda stores every keystroke back into the same
            // state, so the field is fully controlled by the caller's state.
            EditorField(
                value = name.value,
                onValueChange = { name.value = it },
                label = label(language, "App \u540d\u79f0", "App name", "\u30a2\u30d7\u30ea\u540d"),
            )
            EditorField(
                value = tagline.value,
                onValueChange = { tagline.value = it },
                label = label(language, "\u4e00\u53e5\u8bdd\u4ecb\u7ecd", "Tagline", "\u4e00\u8a00\u7d39\u4ecb"),
                supportingText = label(language, "\u6700\u591a 160 \u4e2a\u5b57\u7b26", "Up to 160 characters", "160\u6587\u5b57\u307e\u3067"),
            )
            EditorField(
                value = category.value,
                onValueChange = { category.value = it },
                label = label(language, "\u5206\u7c7b", "Category", "\u30ab\u30c6\u30b4\u30ea"),
                supportingText = label(
                    language,
                    "\u4f8b\u5982\uff1a\u5de5\u5177\u3001AI\u3001\u6548\u7387\u3001\u5f00\u6e90",
                    "For example: Tools, AI, Productivity, Open source",
                    "\u4f8b\uff1a\u30c4\u30fc\u30eb\u3001AI\u3001\u751f\u7523\u6027\u3001\u30aa\u30fc\u30d7\u30f3\u30bd\u30fc\u30b9",
                ),
            )
            Text(
                label(language, "\u5e94\u7528\u7c7b\u578b", "App type", "\u30a2\u30d7\u30ea\u306e\u7a2e\u985e"),
                style = MaterialTheme.typography.labelLarge,
            )
            // horizontalScroll lets the row of chips scroll sideways instead of being cut off when
            // the screen is too narrow for all of them.
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The first value in each pair is the key stored in appType, and the checks below
                // compare against these exact lowercase strings. The second value is only the
                // chip's visible text.
                listOf(
                    "android" to label(language, "Android", "Android", "Android"),
                    "ios" to label(language, "iOS", "iOS", "iOS"),
                    "website" to label(language, "\u7f51\u7ad9", "Website", "\u30a6\u30a7\u30d6"),
                ).forEach { (type, text) ->
                    AssistChip(
                        onClick = {
                            appType.value = type
                            // Android apps have no external link; other types carry no APK
                            if (type == "android") {
                                // For example, switching from "website" with a URL typed to
                                // "android" empties externalUrl, so a hidden field cannot keep an
                                // old link.
                                externalUrl.value = ""
                            }
                            if (type != "android") {
                                // Choosing "ios" or "website" drops any picked APK Uri. Choosing
                                // "android" keeps it.
                                apk.value = null
                            }
                        },
                        label = { Text(text) },
                        leadingIcon = if (appType.value == type) {
                            { Icon(Icons.Filled.Check, contentDescription = null) }
                        } else {
                            // Only the chip whose key equals appType gets the check icon; the
                            // others get none.
                            null
                        },
                    )
                }
            }
            // Any appType other than "android", including a value that matches none of the three
            // chips, shows the URL field.
            if (appType.value != "android") {
                // Only "ios" gets the App Store wording; every other value that reaches this
                // branch gets the website wording.
                val isIos = appType.value == "ios"
                EditorField(
                    value = externalUrl.value,
                    onValueChange = { externalUrl.value = it },
                    label = if (isIos) {
                        // The iOS label and hint both refer to the App Store.
                        label(language, "App Store \u94fe\u63a5", "App Store link", "App Store \u30ea\u30f3\u30af")
                    } else {
                        label(language, "\u7f51\u7ad9 HTTPS \u5730\u5740", "Website HTTPS URL", "\u30a6\u30a7\u30d6\u30b5\u30a4\u30c8\u306e HTTPS URL")
                    },
                    supportingText = if (isIos) {
                        label(
                            language,
                            "\u7528\u6237\u67e5\u770b\u8be6\u60c5\u65f6\u4f1a\u8df3\u8f6c\u5230 App Store \u5b89\u88c5\uff0c\u5fc5\u987b\u4ee5 https:// \u5f00\u5934",
                            "Opens the App Store from the app page. Must start with https://",
                            "\u8a73\u7d30\u30da\u30fc\u30b8\u304b\u3089 App Store \u306b\u79fb\u52d5\u3057\u3066\u30a4\u30f3\u30b9\u30c8\u30fc\u30eb\u3057\u307e\u3059\u3002https:// \u3067\u59cb\u3081\u3066\u304f\u3060\u3055\u3044",
                        )
                    } else {
                        label(
                            language,
                            "\u7528\u6237\u67e5\u770b\u8be6\u60c5\u65f6\u4f1a\u76f4\u63a5\u6253\u5f00\u8fd9\u4e2a\u7f51\u7ad9\uff0c\u5fc5\u987b\u4ee5 https:// \u5f00\u5934",
                            "Visits this website from the app page. Must start with https://",
                            "\u8a73\u7d30\u30da\u30fc\u30b8\u304b\u3089\u3053\u306e\u30b5\u30a4\u30c8\u3092\u958b\u304d\u307e\u3059\u3002https:// \u3067\u59cb\u3081\u3066\u304f\u3060\u3055\u3044",
                        )
                    },
                )
            }
        }
    }
}
