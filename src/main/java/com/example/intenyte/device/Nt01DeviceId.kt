/*
 * Extracts device ids from BLE names and normalizes them. The MQTT topic base is built from the
 * normalized id, so both id forms map to one topic.
 */
package com.example.intenyte.device

import com.example.intenyte.Nt01Constants

object Nt01DeviceId {
    private const val BLE_NAME_PREFIX = "NT-01-"

    fun fromBleName(name: String?): String? {
        // The prefix check ignores case, so "nt-01-abc" gives "abc". A name with nothing after the
        // prefix gives null.
        if (name.isNullOrBlank() || !name.startsWith(BLE_NAME_PREFIX, ignoreCase = true)) {
            return null
        }
        return name.substring(BLE_NAME_PREFIX.length).trim().ifBlank { null }
    }

    /**
     * Strips a leading "01-" from the id when the remainder starts with "t",
     * e.g. "01-tb246f" becomes "tb246f".
     */
    fun normalize(deviceId: String): String {
        // The length check leaves a bare "01-" unchanged.
        if (deviceId.startsWith("01-") && deviceId.length > 3) {
            val rest = deviceId.removePrefix("01-")
            if (rest.startsWith("t")) {
                return rest
            }
        }
        return deviceId
    }

    fun mqttTopicBase(deviceId: String): String {
        return Nt01Constants.mqttTopicBase(normalize(deviceId))
    }
}
