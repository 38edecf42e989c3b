/*
 * Runs as a background job that flickers one device by publishing OFF then ON commands over MQTT.
 * doWork reads the board, device and flicker count from the job's input data and connects a fresh
 * client to the broker. It then picks the command topic, sends the OFF/ON pairs through publish,
 * and disconnects and closes the client. Any exception releases the client and returns failure, so
 * WorkManager does not retry the job.
 */
package com.example.intenyte.schedule

import android.content.Context
import com.example.intenyte.Nt01Constants
import com.example.intenyte.device.Nt01DeviceId
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

class AlarmWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        const val KEY_BOARD_ID = "board_id"
        const val KEY_DEVICE_ID  = "device_id"
        const val KEY_FLICKER_COUNT = "flicker_count"
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Declared outside the try block so the catch block can release a client that failed
        // partway through.
        var mqtt: MqttAsyncClient? = null
        try {
            val deviceId     = inputData.getInt(KEY_DEVICE_ID, 1)
            // Clamped so a missing or bad value still gives at least one flicker: 9 becomes 5 and
            // 0 becomes 1.
            val flickerCount = inputData.getInt(KEY_FLICKER_COUNT, 1).coerceIn(1, 5)

            // Conectar al broker configurado (Nt01Constants.mqttBrokerUri)
            val persistence = MemoryPersistence()
            // The client id carries the current time in milliseconds, so workers started at
            // different moments get distinct ids.
            mqtt = MqttAsyncClient(
                Nt01Constants.mqttBrokerUri(),
                "Alarm_" + System.currentTimeMillis(),
                persistence
            )

            val opts = MqttConnectOptions().apply {
                isCleanSession = true
                connectionTimeout = 10
                keepAliveInterval = 60
            }

            // Conectar y esperar
            mqtt.connect(opts).waitForCompletion(10000)

            // A missing board id falls back to the default device id before the topic base is
            // built.
            val prefix = Nt01DeviceId.mqttTopicBase(inputData.getString(KEY_BOARD_ID) ?: Nt01Constants.DEFAULT_DEVICE_ID)
            // Devices 1 to 3 map to their switch topics; any other id, such as 0 or 4, goes to the
            // fan topic.
            val topic  = if (deviceId in 1..3) {
                "$prefix/switch$deviceId/cmd"
            } else {
                "$prefix/fan/cmd"
            }

            // Parpadeos ON/OFF
            repeat(flickerCount) { i ->
                publish(mqtt, topic, "OFF")
                delay(1_000L)
                publish(mqtt, topic, "ON")
                // There is no pause after the last ON, so 3 flickers wait about 5 seconds in all.
                if (i < flickerCount - 1) delay(1_000L)
            }

            // Desconectar y cerrar
            mqtt.disconnect().waitForCompletion(3000)
            mqtt.close()

            Result.success()
        } catch (e: Exception) {
            // The client is released on failure too, so its threads and socket do not linger.
            runCatching { mqtt?.disconnectForcibly(0, 1000) }
            runCatching { mqtt?.close() }
            Result.failure()
        }
    }

    private fun publish(mqtt: MqttAsyncClient, topic: String, payload: String) {
        val msg = MqttMessage(payload.toByteArray(Charsets.UTF_8)).apply {
            qos = 0
            isRetained = false
        }
        // Waits until the message is written: a disconnect right after a QoS 0 publish can drop it.
        mqtt.publish(topic, msg).waitForCompletion(3000)
    }
}
