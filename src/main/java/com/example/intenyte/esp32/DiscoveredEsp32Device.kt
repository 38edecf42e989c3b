/*
 * One found device; ip, status and signalLevel default to null, DISCONNECTED and 0.
 */
package com.example.intenyte.esp32

data class DiscoveredEsp32Device(
    val name: String,
    val ssid: String,
    val ip: String? = null,
    val status: Esp32DeviceStatus = Esp32DeviceStatus.DISCONNECTED,
    val signalLevel: Int = 0
)
