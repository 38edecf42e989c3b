/*
 * Stores the device list as JSON in private shared preferences, along with the active device id
 * and a developer-unlocked flag. getDevices decodes and normalizes the list once, then serves it
 * from an in-memory cache. Each edit starts from getDevices, changes a copy, and passes it to
 * persist, which replaces the cache and writes with apply.
 */
package com.example.intenyte.device

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class DeviceRepository(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()
    @Volatile
    private var cache: List<Nt01Device>? = null

    fun getDevices(): List<Nt01Device> {
        cache?.let { return it }

        // Unreadable JSON, or a stored JSON null, gives an empty list instead of throwing.
        val loaded = runCatching {
            val json = prefs.getString(KEY_DEVICES, "[]") ?: "[]"
            val type = object : TypeToken<List<Nt01Device>>() {}.type
            gson.fromJson<List<Nt01Device>>(json, type)
        }.getOrNull().orEmpty()

        var changed = false
        val normalized = loaded.map { device ->
            val fixedId = Nt01DeviceId.normalize(device.deviceId)
            // A fixed id also rebuilds displayName: "01-tb246f" becomes "tb246f", and the name
            // becomes "modelName (tb246f)".
            if (fixedId != device.deviceId) {
                changed = true
                device.copy(
                    deviceId = fixedId,
                    displayName = "${device.modelName} ($fixedId)"
                )
            } else {
                device
            }
        }
        // The list is written back only if an id changed, so normalization is stored once.
        if (changed) persist(normalized) else cache = normalized
        return normalized
    }

    fun saveDevices(devices: List<Nt01Device>) {
        persist(devices)
    }

    fun addDevice(device: Nt01Device) {
        val updated = getDevices().toMutableList()
        // Matches on deviceId, so adding an existing id replaces that entry at its current
        // position.
        val index = updated.indexOfFirst { it.deviceId == device.deviceId }
        if (index >= 0) {
            updated[index] = device
        } else {
            updated.add(device)
        }
        persist(updated)
    }

    fun removeDevice(deviceId: String) {
        persist(getDevices().filterNot { it.deviceId == deviceId })
        // The active id is cleared only when it pointed at the removed device.
        if (getActiveDeviceId() == deviceId) {
            prefs.edit().remove(KEY_ACTIVE_DEVICE).apply()
        }
    }

    fun renameDevice(deviceId: String, roomName: String) {
        val updated = getDevices().toMutableList()
        val index = updated.indexOfFirst { it.deviceId == deviceId }
        if (index < 0) return
        // A blank name becomes null, which makes title fall back to displayName.
        val name = roomName.trim().ifEmpty { null }
        updated[index] = updated[index].copy(roomName = name)
        persist(updated)
    }

    fun getActiveDeviceId(): String? {
        return prefs.getString(KEY_ACTIVE_DEVICE, null)
    }

    fun setActiveDeviceId(deviceId: String) {
        prefs.edit().putString(KEY_ACTIVE_DEVICE, deviceId).apply()
    }

    fun clearActiveDeviceId() {
        prefs.edit().remove(KEY_ACTIVE_DEVICE).apply()
    }

    fun updateDeviceIp(deviceId: String, ip: String) {
        if (ip.isBlank()) return
        val updated = getDevices().toMutableList()
        val index = updated.indexOfFirst { it.deviceId == deviceId }
        if (index < 0) return
        val current = updated[index]
        if (current.localIp == ip) return
        updated[index] = current.copy(localIp = ip)
        persist(updated)
    }

    fun isDeveloperUnlocked(): Boolean {
        return prefs.getBoolean(KEY_DEVELOPER_UNLOCKED, false)
    }

    fun setDeveloperUnlocked(unlocked: Boolean) {
        prefs.edit().putBoolean(KEY_DEVELOPER_UNLOCKED, unlocked).apply()
    }

    private fun persist(devices: List<Nt01Device>) {
        cache = devices
        // The cache has already been updated, so memory keeps the new list even if this write
        // throws.
        runCatching {
            prefs.edit().putString(KEY_DEVICES, gson.toJson(devices)).apply()
        }
    }

    companion object {
        private const val PREFS_NAME = "nt01_devices"
        private const val KEY_DEVICES = "devices"
        private const val KEY_ACTIVE_DEVICE = "active_device_id"
        private const val KEY_DEVELOPER_UNLOCKED = "developer_unlocked"
    }
}
