package com.example.intenyte

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.work.workDataOf
import com.example.intenyte.device.DeviceRepository
import com.example.intenyte.device.Nt01Device
import com.example.intenyte.mqtt.MqttRepository.BoardState
import com.example.intenyte.mqtt.MqttRepository.ConnectionState
import com.example.intenyte.ota.OtaRepository
import com.example.intenyte.schedule.AlarmItem
import com.example.intenyte.schedule.AlarmWorker
import com.example.intenyte.schedule.DeviceType
import com.example.intenyte.schedule.ScheduleAlarmRepository
import com.example.intenyte.schedule.ScheduleItem
import com.example.intenyte.schedule.ScheduleWorker
import com.example.intenyte.schedule.toMqttAlarmPayload
import com.example.intenyte.schedule.toMqttPayload
import com.example.intenyte.stubs.Nt01BoardStub
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.net.ServerSocket
import java.time.Duration
import java.util.Collections
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MQTT jobs against mosquitto on 127.0.0.1 and the board stand-in, through the app's view model. */
@RunWith(RobolectricTestRunner::class)
class MqttJobsTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val store = ViewModelStore()
    private val cleanup = mutableListOf<() -> Unit>()
    private val gson = Gson()
    private val id = "tjob" + System.nanoTime()

    @After
    fun tearDown() {
        store.clear()
        cleanup.forEach { it() }
    }

    private fun board(boardId: String = id) =
        Nt01BoardStub(boardId).also { it.start(); cleanup += it::stop }

    private fun viewModel(boardId: String = id, connected: Boolean = true): SmartHomeViewModel {
        DeviceRepository(context).addDevice(Nt01Device(Nt01Constants.MODEL_NAME, boardId))
        val vm = ViewModelProvider(store, SmartHomeViewModelFactory(context))[SmartHomeViewModel::class.java]
        if (connected) await { vm.connectionState.value == ConnectionState.Connected }
        return vm
    }

    private fun await(step: Duration = Duration.ZERO, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(step)
            if (done()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    private fun SmartHomeViewModel.card() = boardCards.value.single()

    private fun json(value: Any): JsonElement = gson.toJsonTree(value)

    @Test
    fun lightsFanAndSpeedReachTheBoardAndItsReportsComeBack() {
        val vm = viewModel()
        vm.setSwitch(1, true)
        await { vm.card().state == BoardState(switch1 = true) }
        assertFalse(vm.card().active)

        val board = board()
        await { vm.card().active }
        vm.setSwitch(2, true)
        vm.setFan(true)
        vm.onFanSpeedChangeComplete(140)
        await { board.switches == listOf(false, true, false) && board.fan && board.fanSpeed == 100 }
        // switch1 was sent before the board listened: its report (OFF) wins over the local ON.
        await { vm.card().state == BoardState(switch2 = true, fan = true, fanSpeed = 100, reported = true) }
    }

    @Test
    fun schedulesAndAlarmsArePublishedToTheActiveBoard() {
        val sent = Collections.synchronizedList(mutableListOf<Pair<String, JsonElement>>())
        val listener = MqttClient(Nt01Constants.mqttBrokerUri(), "rec" + System.nanoTime(), MemoryPersistence())
        listener.connect()
        listener.subscribe("nt01/$id/#") { topic, msg ->
            sent += topic.removePrefix("nt01/$id/") to JsonParser.parseString(String(msg.payload))
        }
        cleanup += { listener.disconnect(); listener.close() }
        val vm = viewModel()
        val expected = mutableListOf<Pair<String, JsonElement>>()
        fun expect(vararg messages: Pair<String, Any>) {
            expected += messages.map { it.first to json(it.second) }
            await { sent.toList() == expected }
        }

        val item = ScheduleItem("s1", DeviceType.SWITCH, 2, "ON", 7, 5, boardId = "elsewhere")
        vm.addSchedule(item)
        val added = item.copy(boardId = id)
        expect("schedule/set" to added.toMqttPayload(), "schedule/sync" to listOf(added.toMqttPayload()))
        val edited = added.copy(hour = 9, repeat = null)
        vm.updateSchedule(edited)
        expect("schedule/set" to edited.toMqttPayload(), "schedule/sync" to listOf(edited.toMqttPayload()))
        vm.removeSchedule(edited)
        expect("schedule/delete" to mapOf("id" to "s1"), "schedule/sync" to emptyList<Any>())

        vm.addAlarm(AlarmItem("a1", 0, 6, 30, flickerCount = 3))
        val alarm = AlarmItem("a1", 0, 6, 30, flickerCount = 3, boardId = id).toMqttAlarmPayload()
        expect("alarm/set" to alarm, "alarm/sync" to listOf(alarm))
        vm.removeAlarm("a1")
        expect("alarm/delete" to mapOf("id" to "a1"), "alarm/sync" to emptyList<Any>())
    }

    @Test
    fun startAdoptsLegacyItemsAndReopensTheLastBoardAndRemovalPicksAnother() {
        DeviceRepository(context).addDevice(Nt01Device(Nt01Constants.MODEL_NAME, "tfirst"))
        ScheduleAlarmRepository(context).apply {
            addSchedule(ScheduleItem("legacy", DeviceType.FAN, 0, "ON", 8, 0))
            addAlarm(AlarmItem("legacyAlarm", 1, 6, 0))
        }
        val vm = viewModel(connected = false)
        assertEquals("tfirst", vm.activeBoardId.value)
        val stored = ScheduleAlarmRepository(context)
        assertEquals(listOf("tfirst", "tfirst"), listOf(stored.schedules.value.single().boardId, stored.alarms.value.single().boardId))
        vm.openBoard(id)
        vm.addSchedule(ScheduleItem("mine", DeviceType.SWITCH, 1, "ON", 9, 0))
        store.clear()

        val again = ViewModelProvider(ViewModelStore().also { s -> cleanup += s::clear }, SmartHomeViewModelFactory(context))[SmartHomeViewModel::class.java]
        assertEquals(id, again.activeBoardId.value)
        again.removeBoard(id)
        assertEquals("tfirst", again.activeBoardId.value)
        assertEquals(listOf("legacy"), ScheduleAlarmRepository(context).schedules.value.map { it.id })
    }

    @Test
    fun reconnectRepushesOnlyTheActiveBoardsLists() {
        val board = board()
        val schedule = ScheduleItem("s9", DeviceType.FAN, 0, "OFF", 22, 0, boardId = id)
        val alarm = AlarmItem("a9", 1, 6, 0, boardId = id)
        ScheduleAlarmRepository(context).apply {
            addSchedule(schedule)
            addSchedule(schedule.copy(id = "other", boardId = "tother"))
            addAlarm(alarm)
        }
        val vm = viewModel()
        vm.reconnect()
        await {
            vm.statusMessage.value?.message == "MQTT connected." &&
                board.schedules == listOf(json(schedule.toMqttPayload())) &&
                board.alarms == listOf(json(alarm.toMqttAlarmPayload()))
        }
    }

    @Test
    fun offlineCommandsAreKeptLocallyAndReconnectReportsFailure() {
        val deadPort = ServerSocket(0).use { it.localPort }
        val broker = System.getProperty("nt01.mqtt.broker")
        System.setProperty("nt01.mqtt.broker", "tcp://127.0.0.1:$deadPort")
        try {
            val vm = viewModel(connected = false)
            vm.setSwitch(3, true)
            vm.addSchedule(ScheduleItem("s2", DeviceType.FAN, 0, "ON", 1, 2))
            vm.reconnect()
            await(Duration.ofSeconds(1)) { vm.statusMessage.value?.isError == true }
            assertEquals(BoardState(switch3 = true), vm.card().state)
        } finally {
            System.setProperty("nt01.mqtt.broker", broker)
        }
    }

    @Test
    fun reportedIpIsStoredAndOtaIsPostedThere() {
        val vm = viewModel()
        val board = board()
        await { vm.devices.value.single().localIp == board.ip }
        assertEquals(board.ip, DeviceRepository(context).getDevices().single().localIp)

        vm.uploadOtaFirmware(byteArrayOf(1, 2, 3))
        await { vm.statusMessage.value?.message == "OTA upload complete: Received 3 bytes" }
        assertArrayEquals(byteArrayOf(1, 2, 3), board.firmware)
        val missing = runBlocking { OtaRepository().uploadFirmware("${board.ip}/missing", byteArrayOf(1)) }
        assertTrue(missing.exceptionOrNull()!!.message!!.startsWith("OTA failed (404)"))
    }

    @Test
    fun workersSwitchTheDefaultBoard() {
        val board = board(Nt01Constants.DEFAULT_DEVICE_ID)
        val vm = viewModel(Nt01Constants.DEFAULT_DEVICE_ID)
        // No work-testing for work-runtime 2.11.1 is served, so the parameters are built here.
        fun params(vararg input: Pair<String, Any?>) = Executors.newSingleThreadExecutor().let { executor ->
            WorkerParameters(
                UUID.randomUUID(), workDataOf(*input), emptyList(), WorkerParameters.RuntimeExtras(), 1, 0,
                executor, Dispatchers.Default, WorkManagerTaskExecutor(executor),
                object : WorkerFactory() {
                    override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters) =
                        null
                },
                { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") },
            )
        }
        fun run(worker: CoroutineWorker) =
            assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        run(ScheduleWorker(context, params(
            ScheduleWorker.KEY_DEVICE_TYPE to "SWITCH", ScheduleWorker.KEY_DEVICE_ID to 2, ScheduleWorker.KEY_ACTION to "ON",
        )))
        run(AlarmWorker(context, params(AlarmWorker.KEY_DEVICE_ID to 0)))
        await { board.switches[1] && board.fan }
        // With a board id they switch that board instead.
        val other = board("tother" + System.nanoTime())
        run(ScheduleWorker(context, params(
            ScheduleWorker.KEY_BOARD_ID to other.boardId, ScheduleWorker.KEY_DEVICE_TYPE to "SWITCH", ScheduleWorker.KEY_DEVICE_ID to 1, ScheduleWorker.KEY_ACTION to "ON",
        )))
        run(AlarmWorker(context, params(AlarmWorker.KEY_BOARD_ID to other.boardId, AlarmWorker.KEY_DEVICE_ID to 3)))
        await { other.switches == listOf(true, false, true) }
        // Nothing set these locally: they come from the board's reports.
        await { vm.card().state.let { it != null && it.switch2 && it.fan && it.reported } }
    }
}
