/*
 * Pairs a Wi-Fi network name with a flag saying the device is connected.
 */
package com.example.intenyte.wifi

data class CurrentWifiInfo(
    val ssid: String,
    val isConnected: Boolean
)
