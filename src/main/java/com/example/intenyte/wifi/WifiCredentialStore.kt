/*
 * Stores each password in private shared preferences, keyed by the trimmed, lowercased SSID. Names
 * that differ only in case or spacing share one entry. A blank SSID skips both reads and writes.
 */
package com.example.intenyte.wifi

import android.content.Context
import androidx.core.content.edit
import java.util.Locale

/**
 * Local (device-only) storage for last-known Wi-Fi passwords by SSID.
 */
class WifiCredentialStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getPassword(ssid: String): String? {
        val key = keyFor(ssid) ?: return null
        return prefs.getString(key, null)
    }

    fun save(ssid: String, password: String) {
        val key = keyFor(ssid) ?: return
        prefs.edit { putString(key, password) }
    }

    private fun keyFor(ssid: String): String? {
        val clean = ssid.trim()
        if (clean.isBlank()) return null
        // " Home " gives the key wifi_home.
        return "wifi_${clean.lowercase(Locale.ROOT)}"
    }

    companion object {
        private const val PREFS_NAME = "nt01_wifi_credentials"
    }
}
