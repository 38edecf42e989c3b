/*
 * Keeps one MQTT connection open for all boards, sends their commands and turns their reports into
 * a map of per-board state that the UI can observe. A caller first connects with ensureConnected
 * or connectWithRetry. The Paho callback then subscribes, and every incoming message is routed
 * through handleMessage into updateBoard. Local setters and incoming reports both write through
 * updateBoard, so the map holds whichever value came last. Publishing needs no connect step of its
 * own, but it does nothing useful while the client is offline.
 */
package com.example.intenyte.mqtt

import android.content.Context
import android.os.Handler
import android.util.Log
import com.example.intenyte.Nt01Constants
import com.example.intenyte.device.Nt01DeviceId
import com.example.intenyte.schedule.AlarmItem
import com.example.intenyte.schedule.ScheduleItem
import com.example.intenyte.schedule.toMqttAlarmPayload
import com.example.intenyte.schedule.toMqttPayload
import com.google.gson.Gson
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * One MQTT connection for every saved board. Commands go to nt01/<id>/.../cmd; the boards answer
 * on nt01/<id>/.../state and report their id and IP on nt01/<id>/info.
 */
class MqttRepository(context: Context) {

    /**
     * Only connectOnce sets Connecting. The Paho callback and disconnect switch between Connected
     * and Disconnected.
     */
    sealed interface ConnectionState {
        data object Connected : ConnectionState
        data object Connecting : ConnectionState
        data object Disconnected : ConnectionState
    }

    /** Last-known state of one board; local changes show at once, reports from the board follow. */
    data class BoardState(
        val switch1: Boolean = false,
        val switch2: Boolean = false,
        val switch3: Boolean = false,
        val fan: Boolean = false,
        val fanSpeed: Int = 0,
        val reported: Boolean = false,
    ) {
        /** False until the board itself has reported a state or its info. */
        fun isActive(): Boolean = reported
    }

    /**
     * Paho calls the callback on its own thread, so the info listener is posted to the main looper
     * through this handler.
     */
    private val mainHandler = Handler(context.mainLooper)
    /**
     * Turns the schedule and alarm payloads, and the id-only delete bodies, into JSON text.
     */
    private val gson = Gson()
    /**
     * Makes connectOnce run one call at a time. A second caller waits for the first, then finds
     * the client connected and returns true at once.
     */
    private val connectLock = Mutex()

    /**
     * Adding nanoTime to the client id gives each repository its own id, because the broker treats
     * two clients with the same id as one session. MemoryPersistence keeps in-flight state only in
     * memory.
     */
    private val client = MqttAsyncClient(
        Nt01Constants.mqttBrokerUri(),
        "NT01_App_" + System.nanoTime(),
        MemoryPersistence()
    )

    /**
     * With a clean session the broker forgets subscriptions, which is why connectComplete
     * subscribes again. Paho reads connectionTimeout and keepAliveInterval in seconds, so the
     * values are 10 s and 60 s.
     */
    private val options = MqttConnectOptions().apply {
        isCleanSession = true
        isAutomaticReconnect = true
        connectionTimeout = 10
        keepAliveInterval = 60
    }

    private val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    /**
     * Keyed by the board-id segment of a topic or by the id passed to the setters. This class only
     * adds or replaces entries and never removes one.
     */
    private val _boardStates = MutableStateFlow<Map<String, BoardState>>(emptyMap())

    /**
     * Holds a single listener; a later setOnDeviceInfoReceived replaces the earlier one.
     */
    private var onDeviceInfoReceived: ((String, String, String) -> Unit)? = null

    init {
        // The callback is set in init, before any connect, so connectComplete also fires for the
        // first connection and not only for reconnects.
        client.setCallback(object : MqttCallbackExtended {
            override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                _connectionState.value = ConnectionState.Connected
                // The session is clean, so every (re)connect subscribes again.
                try {
                    // The nt01/# filter also matches this app's own .../cmd topics. Their
                    // remainders, such as switch1/cmd, fall through every branch in handleMessage
                    // and are ignored.
                    client.subscribe(SUBSCRIPTION, 0)
                } catch (e: MqttException) {
                    // If the subscribe fails, the state still says Connected but no reports arrive
                    // until the next reconnect.
                    Log.w(TAG, "Subscribe failed", e)
                }
            }

            override fun connectionLost(cause: Throwable?) {
                // Paho reconnects by itself (automatic reconnect) after a lost connection.
                _connectionState.value = ConnectionState.Disconnected
            }

            // The payload bytes are read as UTF-8, the same charset publish uses to write them.
            override fun messageArrived(topic: String, message: MqttMessage) {
                handleMessage(topic, String(message.payload, Charsets.UTF_8))
            }

            // Messages are sent with QoS 0, so there is no delivery to track.
            override fun deliveryComplete(token: IMqttDeliveryToken?) = Unit
        })
    }

    /**
     * Read-only view; only this class writes the underlying flow.
     */
    fun getConnectionState(): StateFlow<ConnectionState> = _connectionState.asStateFlow()

    fun getBoardStates(): StateFlow<Map<String, BoardState>> = _boardStates.asStateFlow()

    /**
     * The callback receives the board id from the topic, the id the board put in its info JSON,
     * and its IP.
     */
    fun setOnDeviceInfoReceived(cb: (topicBoardId: String, reportedDeviceId: String, ip: String) -> Unit) {
        onDeviceInfoReceived = cb
    }

    /** Keeps trying until the broker is reached. */
    suspend fun ensureConnected() {
        // Returns only once connected, so it waits without end while the broker is unreachable.
        // Cancelling the calling coroutine ends it during delay.
        while (!connectOnce()) {
            delay(RETRY_DELAY_MS)
        }
    }

    /** A few attempts; false when the broker could not be reached. */
    suspend fun connectWithRetry(): Boolean {
        // With 3 attempts, each failed attempt except the last is followed by a 3 s wait. The
        // worst case is 3 × 15 s of connect waits plus 2 × 3 s of delay, about 51 s, before it
        // returns false.
        repeat(RETRY_ATTEMPTS) { attempt ->
            if (connectOnce()) return true
            if (attempt < RETRY_ATTEMPTS - 1) delay(RETRY_DELAY_MS)
        }
        return false
    }

    private suspend fun connectOnce(): Boolean = connectLock.withLock {
        // An existing connection returns at once and leaves the state untouched.
        if (client.isConnected) return@withLock true
        _connectionState.value = ConnectionState.Connecting
        // waitForCompletion blocks its thread, so it runs on the IO dispatcher. The lock stays
        // held while it runs, so other callers suspend instead of connecting in parallel.
        withContext(Dispatchers.IO) {
            try {
                // A refused connection or a timeout after 15 s both arrive as MqttException and
                // are only logged. The result is then read from isConnected rather than from the
                // token.
                client.connect(options).waitForCompletion(CONNECT_TIMEOUT_MS)
            } catch (e: MqttException) {
                Log.w(TAG, "MQTT connect failed", e)
            }
        }
        val connected = client.isConnected
        // Written after the attempt, so this state replaces any value set by the callback in the
        // meantime.
        _connectionState.value = if (connected) ConnectionState.Connected else ConnectionState.Disconnected
        connected
    }

    fun disconnect() {
        try {
            // Paho's disconnect only starts the disconnect. The state below is set to Disconnected
            // right away, without waiting for it to finish.
            client.disconnect()
        } catch (e: MqttException) {
            Log.w(TAG, "MQTT disconnect failed", e)
        }
        _connectionState.value = ConnectionState.Disconnected
    }

    // ── Local state (shown at once, before the board answers) ────────────────

    fun setSwitchLocal(boardId: String, index: Int, on: Boolean) {
        // An index outside 1..3 changes no field. updateBoard still adds a default entry for a
        // board it has not seen.
        updateBoard(boardId) {
            when (index) {
                1 -> it.copy(switch1 = on)
                2 -> it.copy(switch2 = on)
                3 -> it.copy(switch3 = on)
                else -> it
            }
        }
    }

    fun setFanLocal(boardId: String, on: Boolean) {
        updateBoard(boardId) { it.copy(fan = on) }
    }

    fun setFanSpeedLocal(boardId: String, speed: Int) {
        // The speed is stored as given, with no range check, and is shown until the board reports
        // its own value.
        updateBoard(boardId) { it.copy(fanSpeed = speed) }
    }

    // ── Commands ─────────────────────────────────────────────────────────────

    fun publishSwitch(boardId: String, index: Int, on: Boolean) {
        // Every command goes to its own topic under the board's base. For example, switch 2 turned
        // on sends "ON" to <base>/switch2/cmd.
        publish("${Nt01DeviceId.mqttTopicBase(boardId)}/switch$index/cmd", onOff(on))
    }

    fun publishFan(boardId: String, on: Boolean) {
        publish("${Nt01DeviceId.mqttTopicBase(boardId)}/fan/cmd", onOff(on))
    }

    fun publishFanSpeed(boardId: String, speed: Int) {
        publish("${Nt01DeviceId.mqttTopicBase(boardId)}/fan/speed/cmd", speed.toString())
    }

    fun publishSetupMode(boardId: String) {
        // Sends ENTER on the setup/cmd topic; this method changes no local state.
        publish("${Nt01DeviceId.mqttTopicBase(boardId)}/setup/cmd", "ENTER")
    }

    // ── Schedules and alarms (JSON from ScheduleMappers) ─────────────────────

    fun publishSchedule(boardId: String, item: ScheduleItem) {
        // The set topic carries the full payload from the mapper. The delete topic carries only
        // {"id": …}. The sync topic carries a JSON array, which is "[]" for an empty list.
        publish("${Nt01DeviceId.mqttTopicBase(boardId)}/schedule/set", gson.toJson(item.toMqttPayload()))
    }

    fun publishScheduleDelete(boardId: String, item: ScheduleItem) {
        publish("${Nt01DeviceId.mqttTopicBase(boardId)}/schedule/delete", gson.toJson(mapOf("id" to item.id)))
    }

    fun publishSchedulesSync(boardId: String, items: List<ScheduleItem>) {
        publish(
            "${Nt01DeviceId.mqttTopicBase(boardId)}/schedule/sync",
            gson.toJson(items.map { it.toMqttPayload() })
        )
    }

    fun publishAlarm(boardId: String, item: AlarmItem) {
        publish("${Nt01DeviceId.mqttTopicBase(boardId)}/alarm/set", gson.toJson(item.toMqttAlarmPayload()))
    }

    fun publishAlarmDelete(boardId: String, item: AlarmItem) {
        publish("${Nt01DeviceId.mqttTopicBase(boardId)}/alarm/delete", gson.toJson(mapOf("id" to item.id)))
    }

    fun publishAlarmsSync(boardId: String, items: List<AlarmItem>) {
        publish(
            "${Nt01DeviceId.mqttTopicBase(boardId)}/alarm/sync",
            gson.toJson(items.map { it.toMqttAlarmPayload() })
        )
    }

    /**
     * QoS 0 gives no acknowledgement, and a non-retained message is not replayed to clients that
     * subscribe later. A publish made while disconnected throws an MqttException, which is logged
     * and then dropped.
     */
    private fun publish(topic: String, payload: String) {
        val message = MqttMessage(payload.toByteArray(Charsets.UTF_8)).apply {
            qos = 0
            isRetained = false
        }
        // Offline the command is dropped; the local state already shows the intent.
        try {
            client.publish(topic, message)
        } catch (e: MqttException) {
            Log.w(TAG, "Publish to $topic failed", e)
        }
    }

    // ── Reports from the boards ──────────────────────────────────────────────

    private fun handleMessage(topic: String, payload: String) {
        // nt01/<id>/<what>, e.g. nt01/t113072026/fan/speed/state
        val parts = topic.split("/", limit = 3)
        // A topic with fewer than two slashes, such as nt01/x, has no sub-path and is ignored.
        if (parts.size < 3) return
        // The first segment is not checked; the nt01/# subscription already limits what arrives.
        val boardId = parts[1]
        // Only the exact text ON, after trimming, means on. "on" or "1" count as off.
        val on = payload.trim() == "ON"
        // With limit 3, nt01/abc/fan/speed/state splits into nt01, abc and fan/speed/state, so the
        // whole remainder is matched as one string.
        when (parts[2]) {
            "switch1/state" -> updateBoard(boardId) { it.copy(switch1 = on, reported = true) }
            "switch2/state" -> updateBoard(boardId) { it.copy(switch2 = on, reported = true) }
            "switch3/state" -> updateBoard(boardId) { it.copy(switch3 = on, reported = true) }
            "fan/state" -> updateBoard(boardId) { it.copy(fan = on, reported = true) }
            "fan/speed/state" -> {
                // A speed that is not a number is dropped without marking the board as reported.
                val speed = payload.trim().toIntOrNull() ?: return
                updateBoard(boardId) { it.copy(fanSpeed = speed, reported = true) }
            }
            "info" -> handleInfo(boardId, payload)
        }
    }

    /**
     * Parses the payload before touching the map, so a report that is not a JSON object leaves the
     * board state unchanged.
     */
    private fun handleInfo(boardId: String, payload: String) {
        // A malformed report is skipped; an exception here would drop the connection.
        val info = runCatching { JsonParser.parseString(payload).asJsonObject }.getOrNull() ?: return
        // If the JSON has no id, the board id from the topic is used. If it has no ip, the IP is
        // an empty string.
        val reportedId = info.get("id")?.asString ?: boardId
        val ip = info.get("ip")?.asString.orEmpty()
        // An info report alone is enough to mark the board active, even before any state topic
        // arrives.
        updateBoard(boardId) { it.copy(reported = true) }
        val callback = onDeviceInfoReceived ?: return
        // Posted so the listener runs on the main thread and not on Paho's callback thread.
        mainHandler.post { callback(boardId, reportedId, ip) }
    }

    private fun updateBoard(boardId: String, change: (BoardState) -> BoardState) {
        // MutableStateFlow.update can run the lambda more than once when writes race, so change
        // must be a pure copy without side effects.
        _boardStates.update { states ->
            states + (boardId to change(states[boardId] ?: BoardState()))
        }
    }

    /**
     * The same on/off text that handleMessage compares against when parsing reports.
     */
    private fun onOff(on: Boolean): String = if (on) "ON" else "OFF"

    companion object {
        private const val TAG = "MQTT_DEBUG"
        /**
         * Covers every board's topics with a single subscription.
         */
        private const val SUBSCRIPTION = "nt01/#"
        /**
         * The per-attempt wait in connectOnce. It is longer than the 10 s connectionTimeout, so an
         * attempt usually ends with Paho's own result.
         */
        private const val CONNECT_TIMEOUT_MS = 15_000L
        private const val RETRY_DELAY_MS = 3_000L
        private const val RETRY_ATTEMPTS = 3
    }
}
