/*
 * Sends one scheduled MQTT command and then closes the connection. doWork reads the device type,
 * switch number, action and board id from the input data. It connects a new client to the broker,
 * builds a topic under the board's base topic and sends the action through publish. A missing type
 * or action fails before any connection is opened. Any exception, including a connect that does
 * not finish in time, releases the client and reports failure.
 */
package com.example.intenyte.schedule

import android.content.Context
import com.example.intenyte.Nt01Constants
import com.example.intenyte.device.Nt01DeviceId
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

class ScheduleWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "MQTT_DEBUG"
        const val KEY_BOARD_ID = "board_id"
        const val KEY_DEVICE_TYPE = "device_type"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_ACTION = "action"
    }

    override suspend fun doWork(): ListenableWorker.Result = withContext(Dispatchers.IO) {
        var mqtt: MqttAsyncClient? = null
        try {
            val deviceType = inputData.getString(KEY_DEVICE_TYPE) ?: return@withContext Result.failure()
            // With no switch number given, a SWITCH command goes to switch1.
            val deviceId = inputData.getInt(KEY_DEVICE_ID, 1)
            val action = inputData.getString(KEY_ACTION) ?: return@withContext Result.failure()

            // The millisecond timestamp gives runs started at different moments separate client
            // ids.
            mqtt = MqttAsyncClient(
                Nt01Constants.mqttBrokerUri(),
                "Schedule_" + System.currentTimeMillis(),
                MemoryPersistence()
            )

            val options = MqttConnectOptions().apply {
                isCleanSession = true
                connectionTimeout = 10
                keepAliveInterval = 60
            }

            // If the connect does not finish within 10 s, waitForCompletion throws, and the catch
            // block releases the client.
            mqtt.connect(options).waitForCompletion(10000)

            // When no board id is given, the topic base comes from DEFAULT_DEVICE_ID.
            val baseTopic = Nt01DeviceId.mqttTopicBase(inputData.getString(KEY_BOARD_ID) ?: Nt01Constants.DEFAULT_DEVICE_ID)

            // A type other than these three publishes nothing, yet the run still reports success.
            when (deviceType) {

                "SWITCH" -> {
                    // For example, switch number 2 gives "<base>/switch2/cmd".
                    val topic = "$baseTopic/switch$deviceId/cmd"
                    publish(mqtt, topic, action)
                }

                "FAN_SPEED" -> {
                    val topic = "$baseTopic/fan/speed/cmd"
                    publish(mqtt, topic, action)
                }

                "FAN" -> {
                    val topic = "$baseTopic/fan/cmd"
                    publish(mqtt, topic, action)
                }
            }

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

    @Throws(MqttException::class)
    private fun publish(
        mqtt: MqttAsyncClient,
        topic: String,
        payload: String
    ) {
        // QoS 0 is delivered at most once, and because the message is not retained, the broker
        // does not keep it for later subscribers.
        val message = MqttMessage(payload.toByteArray(Charsets.UTF_8)).apply {
            qos = 0
            isRetained = false
        }

        Log.d(TAG, "Scheduled publish topic=$topic payload=$payload")

        // Waits until the message is written: a disconnect right after a QoS 0 publish can drop it.
        mqtt.publish(topic, message).waitForCompletion(3000)
    }
}
