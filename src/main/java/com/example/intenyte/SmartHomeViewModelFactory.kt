/*
 * Builds SmartHomeViewModel for a ViewModelProvider and gives it new MQTT, schedule-alarm, device,
 * BLE-provisioning and OTA repositories. All of them except OTA receive the application context.
 */
package com.example.intenyte

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.intenyte.ble.BleProvisioningRepository
import com.example.intenyte.device.DeviceRepository
import com.example.intenyte.mqtt.MqttRepository
import com.example.intenyte.ota.OtaRepository
import com.example.intenyte.schedule.ScheduleAlarmRepository

class SmartHomeViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also passes when a supertype of SmartHomeViewModel is requested, so the
        // unchecked cast to T still holds.
        if (modelClass.isAssignableFrom(SmartHomeViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return SmartHomeViewModel(
                mqttRepository = MqttRepository(context.applicationContext),
                scheduleAlarmRepository = ScheduleAlarmRepository(context.applicationContext),
                deviceRepository = DeviceRepository(context.applicationContext),
                bleProvisioningRepository = BleProvisioningRepository(context.applicationContext),
                otaRepository = OtaRepository()
            ) as T
        }
        // A request for any other class fails here instead of returning an instance of the wrong
        // type.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
