/*
 * Holds one scheduled alarm: target device, time of day, flicker count and board.
 */
package com.example.intenyte.schedule

data class AlarmItem(
    val id: String,
    val deviceId: Int,
    val hour: Int,
    val minute: Int,
    val flickerCount: Int = 1,
    val enabled: Boolean = true,
    val boardId: String? = null
) {
    /**
     * Zero-pads both fields, so hour 7, minute 5 gives 07:05.
     */
    fun timeString(): String {
        return String.format("%02d:%02d", hour, minute)
    }
}
