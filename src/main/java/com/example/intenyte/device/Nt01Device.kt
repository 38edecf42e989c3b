/*
 * Describes a saved device. title uses the trimmed roomName when it is not blank, and otherwise
 * displayName, which defaults to "modelName (deviceId)".
 */
package com.example.intenyte.device

data class Nt01Device(
    val modelName: String,
    val deviceId: String,
    val displayName: String = "$modelName ($deviceId)",
    val localIp: String? = null,
    val roomName: String? = null
) {
    val title: String
        get() = roomName?.trim()?.takeIf { it.isNotEmpty() } ?: displayName
}
