/*
 * Keeps one token in encrypted shared preferences, with keys encrypted by AES256-SIV and values by
 * AES256-GCM under a MasterKeys master key.
 */
package com.fenririx.android.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

class SecureTokenStore(context: Context) {
    private val preferences: SharedPreferences = EncryptedSharedPreferences.create(
        "fenririx_secure",
        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
        context,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    fun getToken(): String? = preferences.getString("token", null)

    fun setToken(value: String?) {
        // Writes asynchronously through apply, and a null value removes the stored token.
        preferences.edit().putString("token", value).apply()
    }

    fun clear() {
        // Removes all entries in this preference file.
        preferences.edit().clear().apply()
    }
}
