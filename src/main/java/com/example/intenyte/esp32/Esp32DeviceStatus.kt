/*
 * The two connection states a device record can carry.
 */
package com.example.intenyte.esp32

enum class Esp32DeviceStatus { DISCONNECTED, CONNECTED }
