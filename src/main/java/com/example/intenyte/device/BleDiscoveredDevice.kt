/*
 * Holds one scanned device's address, model name, id and signal strength.
 */
package com.example.intenyte.device

data class BleDiscoveredDevice(
    val address: String,
    val modelName: String,
    val deviceId: String,
    val rssi: Int
)
