/*
 * Stand-in for the NT-01 board, the device with three lights and a fan that the app drives.
 * Over MQTT it takes the commands, schedules and alarms under nt01/<id>/, answers each command on
 * its state topic (retained) and reports its id and IP on nt01/<id>/info. Over HTTP on 127.0.0.1
 * it takes the OTA firmware POST on /update. Run standalone with
 *   -Dnt01.mqtt.broker=tcp://127.0.0.1:1883 ... Nt01BoardStubKt [boardId] [httpPort]
 */
package com.example.intenyte.stubs

import com.example.intenyte.Nt01Constants
import com.example.intenyte.device.Nt01DeviceId
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

class Nt01BoardStub(
    val boardId: String = Nt01Constants.DEFAULT_DEVICE_ID,
    private val brokerUri: String = Nt01Constants.mqttBrokerUri(),
    private val httpPort: Int = 0,
) {
    private val base = Nt01DeviceId.mqttTopicBase(boardId)
    private val gson = Gson()
    private var server: HttpServer? = null
    private var client: MqttAsyncClient? = null

    @Volatile var switches: List<Boolean> = listOf(false, false, false); private set
    @Volatile var fan = false; private set
    @Volatile var fanSpeed = 0; private set
    @Volatile var setupMode = false; private set
    /** Schedules and alarms as the board keeps them: the JSON objects it was sent. */
    @Volatile var schedules: List<JsonObject> = emptyList(); private set
    @Volatile var alarms: List<JsonObject> = emptyList(); private set
    /** The last firmware image POSTed to /update. */
    @Volatile var firmware: ByteArray? = null; private set

    /** What the board reports as its IP: its HTTP address, so OTA reaches it. */
    val ip: String get() = "127.0.0.1:${server?.address?.port ?: httpPort}"

    fun start() {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", httpPort), 0)
        http.createContext("/update") { exchange -> handleUpdate(exchange) }
        http.start()
        server = http

        val mqtt = MqttAsyncClient(brokerUri, "NT01_Board_${boardId}_${System.nanoTime()}", MemoryPersistence())
        client = mqtt
        mqtt.setCallback(object : MqttCallback {
            override fun connectionLost(cause: Throwable?) = Unit

            override fun messageArrived(topic: String, message: MqttMessage) {
                try {
                    handleMessage(topic.removePrefix("$base/"), String(message.payload, Charsets.UTF_8).trim())
                } catch (e: Exception) {
                    System.err.println("NT-01 stub: bad message on $topic: $e")
                }
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) = Unit
        })
        mqtt.connect(MqttConnectOptions().apply { isCleanSession = true }).waitForCompletion(10_000)
        mqtt.subscribe(
            arrayOf("$base/+/cmd", "$base/fan/speed/cmd", "$base/schedule/+", "$base/alarm/+"),
            intArrayOf(0, 0, 0, 0)
        ).waitForCompletion(10_000)

        // Like a board that has just booted: its whole state, then its id and IP.
        for (i in 1..3) publish("$base/switch$i/state", onOff(switches[i - 1]))
        publish("$base/fan/state", onOff(fan))
        publish("$base/fan/speed/state", fanSpeed.toString())
        publish("$base/info", gson.toJson(mapOf("id" to boardId, "ip" to ip)))
    }

    fun stop() {
        client?.let {
            runCatching { it.disconnect().waitForCompletion(3_000) }
            it.close()
        }
        client = null
        server?.stop(0)
        server = null
    }

    private fun handleMessage(what: String, text: String) {
        when (what) {
            "switch1/cmd", "switch2/cmd", "switch3/cmd" -> {
                val index = what[6] - '1'
                switches = switches.toMutableList().also { it[index] = text == "ON" }
                publish("$base/switch${index + 1}/state", onOff(switches[index]))
            }
            "fan/cmd" -> {
                fan = text == "ON"
                publish("$base/fan/state", onOff(fan))
            }
            "fan/speed/cmd" -> {
                fanSpeed = text.toInt().coerceIn(0, 100)
                publish("$base/fan/speed/state", fanSpeed.toString())
            }
            "setup/cmd" -> setupMode = text == "ENTER"
            "schedule/set" -> schedules = upsert(schedules, JsonParser.parseString(text).asJsonObject)
            "schedule/delete" -> schedules = without(schedules, idOf(text))
            "schedule/sync" -> schedules = objects(text)
            "alarm/set" -> alarms = upsert(alarms, JsonParser.parseString(text).asJsonObject)
            "alarm/delete" -> alarms = without(alarms, idOf(text))
            "alarm/sync" -> alarms = objects(text)
        }
    }

    private fun upsert(list: List<JsonObject>, item: JsonObject): List<JsonObject> =
        without(list, item.get("id").asString) + item

    private fun without(list: List<JsonObject>, id: String): List<JsonObject> =
        list.filter { it.get("id").asString != id }

    private fun idOf(text: String): String = JsonParser.parseString(text).asJsonObject.get("id").asString

    private fun objects(text: String): List<JsonObject> =
        JsonParser.parseString(text).asJsonArray.map { it.asJsonObject }

    private fun handleUpdate(exchange: HttpExchange) {
        try {
            if (exchange.requestMethod != "POST") {
                exchange.sendResponseHeaders(405, -1)
                return
            }
            val bytes = exchange.requestBody.readBytes()
            firmware = bytes
            val reply = "Received ${bytes.size} bytes".toByteArray(Charsets.UTF_8)
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.write(reply)
        } finally {
            exchange.close()
        }
    }

    /** State and info are published retained, so a client that subscribes later still sees them. */
    private fun publish(topic: String, payload: String) {
        val message = MqttMessage(payload.toByteArray(Charsets.UTF_8)).apply {
            qos = 0
            isRetained = true
        }
        client?.publish(topic, message)
    }

    private fun onOff(on: Boolean): String = if (on) "ON" else "OFF"
}

fun main(args: Array<String>) {
    val board = Nt01BoardStub(
        boardId = args.getOrNull(0) ?: Nt01Constants.DEFAULT_DEVICE_ID,
        httpPort = args.getOrNull(1)?.toInt() ?: 0,
    )
    board.start()
    Runtime.getRuntime().addShutdownHook(Thread { board.stop() })
    println("NT-01 stand-in ${board.boardId} on ${Nt01Constants.mqttBrokerUri()}, OTA at http://${board.ip}/update")
    Thread.currentThread().join()
}
