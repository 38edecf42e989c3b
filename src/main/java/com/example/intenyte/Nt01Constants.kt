/*
 * Holds fixed values for the NT-01 device: a default device id, the model name, the MQTT broker
 * and topic prefix, and the BLE service and characteristic UUIDs used for provisioning.
 */
package com.example.intenyte

object Nt01Constants {
    const val DEFAULT_DEVICE_ID = "t113072026"

    const val MODEL_NAME = "NT-01"

    const val MQTT_BROKER_URI = "tcp://broker.hivemq.com:1883"

    /** The broker in use: the system property nt01.mqtt.broker, else MQTT_BROKER_URI. */
    fun mqttBrokerUri(): String = System.getProperty("nt01.mqtt.broker") ?: MQTT_BROKER_URI

    /**
     * Code that unlocks developer mode.
     */
    const val DEVELOPER_UNLOCK_CODE = "26272008"

    /**
     * Builds a per-device topic prefix; for example, device id "abc" gives "nt01/abc".
     */
    fun mqttTopicBase(deviceId: String): String = "nt01/$deviceId"

    const val BLE_SERVICE_UUID = "4fafc201-1fb5-459e-8fcc-c5c9c331914b"
    const val BLE_CHAR_STATUS = "beb5483e-36e1-4688-b7f5-ea07361b26aa"
    const val BLE_CHAR_SETUP = "beb5483e-36e1-4688-b7f5-ea07361b26ab"
    const val BLE_CHAR_WIFI_CONFIG = "beb5483e-36e1-4688-b7f5-ea07361b26a9"
    const val BLE_CHAR_DEVICE_INFO = "beb5483e-36e1-4688-b7f5-ea07361b26a8"
}
