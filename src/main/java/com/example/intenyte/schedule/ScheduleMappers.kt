/*
 * Turns schedules and alarms into key-value maps for MQTT messages, naming the device by the same
 * key scheme as ScheduleItem.
 */
package com.example.intenyte.schedule

fun ScheduleItem.toMqttPayload(): Map<String, Any> = mapOf(
    "id" to id,
    "device" to deviceKey(),
    "action" to action,
    "hour" to hour,
    "minute" to minute,
    "repeat" to (repeat ?: "daily"),
    "enabled" to enabled
)

fun AlarmItem.toMqttAlarmPayload(): Map<String, Any> = mapOf(
    "id" to id,
    "device" to if (deviceId in 1..3) "switch$deviceId" else "fan",
    "hour" to hour,
    "minute" to minute,
    "flickerCount" to flickerCount,
    "enabled" to enabled
)
