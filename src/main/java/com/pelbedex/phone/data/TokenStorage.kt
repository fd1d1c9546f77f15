/*
 * Keeps the access token, refresh token and command relay URL in encrypted shared preferences.
 * Each write uses commit and returns whether it reached disk.
 */
package com.pelbedex.phone.data

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.pelbedex.shared.model.TeslaToken

class TokenStorage(context: Context) {

    /**
     * Every instance opens the same "pelbedex_prefs" file, so values saved through one are read
     * through another.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "pelbedex_prefs",
        MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    fun save(token: TeslaToken): Boolean = prefs.edit()
        .putString("access_token", token.accessToken)
        .putString("refresh_token", token.refreshToken)
        .commit() // commit() is synchronous

    fun getAccessToken(): String? = prefs.getString("access_token", null)
    fun getRefreshToken(): String? = prefs.getString("refresh_token", null)

    fun getCommandRelayUrl(): String? = prefs.getString("command_relay_url", null)
    fun saveCommandRelayUrl(url: String): Boolean = prefs.edit()
        .putString("command_relay_url", url)
        .commit()

    /**
     * True from the access token alone, even if no refresh token is stored.
     */
    fun isLoggedIn(): Boolean = getAccessToken() != null

    /**
     * Also removes the stored command relay URL.
     */
    fun clear(): Boolean = prefs.edit().clear().commit()
}
