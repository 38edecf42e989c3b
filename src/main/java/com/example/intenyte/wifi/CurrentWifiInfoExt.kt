/*
 * Finds the Wi-Fi network the device is on, or null when there is none. The active network must
 * use Wi-Fi transport before the SSID is read from the Wi-Fi manager.
 */
package com.example.intenyte.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager

@Suppress("DEPRECATION")
fun Context.getCurrentWifiInfo(): CurrentWifiInfo? {
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
    val network = cm.activeNetwork ?: return null
    val capabilities = cm.getNetworkCapabilities(network) ?: return null

    if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
        return null
    }

    val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        ?: return null

    val ssid = wifiManager.connectionInfo?.ssid

    // The SSID "\"Home\"" becomes Home. A blank name or "<unknown ssid>" still counts as
    // connected, but with an empty name.
    val cleanSsid = ssid
        ?.trim()
        ?.removeSurrounding("\"")
        ?.takeIf { it.isNotBlank() && !it.equals("<unknown ssid>", ignoreCase = true) }
        ?: return CurrentWifiInfo(ssid = "", isConnected = true)

    return CurrentWifiInfo(ssid = cleanSsid, isConnected = true)
}
