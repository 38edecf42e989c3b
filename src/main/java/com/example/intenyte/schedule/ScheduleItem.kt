/*
 * Describes one timed device action: what device and action to run, when, how it repeats, and the
 * board it belongs to.
 */
package com.example.intenyte.schedule

data class ScheduleItem(
    val id: String,
    val deviceType: DeviceType,
    val deviceId: Int,
    val action: String,
    val hour: Int,
    val minute: Int,
    val repeat: String? = "daily",
    val enabled: Boolean = true,
    val boardId: String? = null
) {
    /**
     * Pads both parts to two digits, e.g. hour 7, minute 5 gives "07:05".
     */
    fun timeString(): String = "%02d:%02d".format(hour, minute)
    fun deviceKey(): String = when (deviceType) {
        DeviceType.SWITCH -> "switch$deviceId"
        DeviceType.FAN -> "fan"
        DeviceType.FAN_SPEED -> "fan_speed"
    }
}
