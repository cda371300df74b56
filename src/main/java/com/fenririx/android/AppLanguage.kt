/*
 * Enumerates three language choices: ZH, EN and JA.
 */
package com.fenririx.android

enum class AppLanguage { ZH, EN, JA }
