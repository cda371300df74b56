/*
 * Maps a locale language tag to one of three app languages, and picks the matching translated
 * string for that language.
 */
package com.fenririx.android

import java.util.Locale

fun appLanguageFromTag(languageTag: String): AppLanguage {
    // Matching is by prefix after trimming and lowercasing, so " zh-Hant" gives ZH. Any other tag,
    // including an empty one, falls back to EN.
    val tag = languageTag.trim().lowercase()
    return when {
        tag.startsWith("zh") -> AppLanguage.ZH
        tag.startsWith("ja") -> AppLanguage.JA
        else -> AppLanguage.EN
    }
}

fun currentAppLanguage(): AppLanguage =
    appLanguageFromTag(Locale.getDefault().language)

fun label(language: AppLanguage, chinese: String, english: String, japanese: String): String = when (language) {
    AppLanguage.ZH -> chinese
    AppLanguage.EN -> english
    AppLanguage.JA -> japanese
}
