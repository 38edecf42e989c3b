/*
 * Keeps the dashboard and control-panel state for saved NT-01 boards by joining the saved device
 * list, the selected board id and the per-board MQTT states into StateFlows for the UI. The
 * selected board drives most actions: switch, fan, setup-mode and automation commands go to it,
 * and schedules and alarms are filtered down to it. Switch and fan changes first update the local
 * MQTT state and then publish, so the UI moves before the board answers. BLE scanning and Wi-Fi
 * provisioning add new boards, and OTA uploads go over HTTP to the selected board's saved local
 * IP. Every user-facing result goes through publishStatus, which clears the banner itself after a
 * delay.
 */
package com.example.intenyte

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.intenyte.ble.BleProvisioningRepository
import com.example.intenyte.device.BleDiscoveredDevice
import com.example.intenyte.device.DeviceRepository
import com.example.intenyte.device.Nt01Device
import com.example.intenyte.device.Nt01DeviceId
import com.example.intenyte.mqtt.MqttRepository
import com.example.intenyte.ota.OtaRepository
import com.example.intenyte.schedule.AlarmItem
import com.example.intenyte.schedule.ScheduleAlarmRepository
import com.example.intenyte.schedule.ScheduleItem
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Dashboard state for one or more NT-01 boards.
 */
class SmartHomeViewModel(
    private val mqttRepository: MqttRepository,
    private val scheduleAlarmRepository: ScheduleAlarmRepository,
    private val deviceRepository: DeviceRepository,
    private val bleProvisioningRepository: BleProvisioningRepository,
    private val otaRepository: OtaRepository,
) : ViewModel() {

    /**
     * A single banner message; isError selects the error styling and the longer 6 s display time
     * in publishStatus.
     */
    data class StatusMessage(
        val message: String,
        val isError: Boolean
    )

    /** One saved device card on the dashboard, with its live MQTT state. */
    data class BoardCard(
        val device: Nt01Device,
        val state: MqttRepository.BoardState?,
    ) {
        /**
         * The device id doubles as the card's board id and as the key into the MQTT board-state
         * map.
         */
        val boardId: String get() = device.deviceId
        /**
         * A card counts as active only when a state has arrived and reports isActive; with no
         * state yet (null) it shows as inactive.
         */
        val active: Boolean get() = state?.isActive() == true
    }

    /**
     * Seeded synchronously from storage at construction, so the first value the UI sees is already
     * the saved list.
     */
    private val _devices = MutableStateFlow<List<Nt01Device>>(deviceRepository.getDevices())
    val devices: StateFlow<List<Nt01Device>> = _devices.asStateFlow()

    /** The board currently open in the control panel. */
    private val _activeBoardId = MutableStateFlow<String?>(null)
    /**
     * Stays null until ensureActiveBoard or openBoard sets it; while null, the commands that act
     * on the active board return without doing anything.
     */
    val activeBoardId: StateFlow<String?> = _activeBoardId.asStateFlow()

    /**
     * Becomes null if the selected id is no longer in the saved list, for example right after that
     * board is removed.
     */
    val activeDevice: StateFlow<Nt01Device?> = combine(_devices, _activeBoardId) { devices, id ->
        devices.firstOrNull { it.deviceId == id }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** Dashboard cards: saved devices joined with their last-known MQTT state. */
    val boardCards: StateFlow<List<BoardCard>> = combine(
        _devices,
        mqttRepository.getBoardStates()
    ) { devices, states ->
        devices.map { device -> BoardCard(device, states[device.deviceId]) }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Passed straight through from the repository without being re-scoped here.
     */
    val connectionState: StateFlow<MqttRepository.ConnectionState> = mqttRepository.getConnectionState()

    /**
     * Each of these falls back to its default (false or 0) when no board is selected or the
     * selected board has not reported a state yet.
     */
    val switch1State: StateFlow<Boolean> = activeBoardState(false) { it.switch1 }
    val switch2State: StateFlow<Boolean> = activeBoardState(false) { it.switch2 }
    val switch3State: StateFlow<Boolean> = activeBoardState(false) { it.switch3 }
    val fanState: StateFlow<Boolean> = activeBoardState(false) { it.fan }
    val fanSpeedState: StateFlow<Int> = activeBoardState(0) { it.fanSpeed }

    /**
     * The value the slider shows while it is being dragged, kept apart from fanSpeedState so a
     * drag does not publish on every step.
     */
    private val _fanSpeedSlider = MutableStateFlow(0)
    val fanSpeedSlider: StateFlow<Int> = _fanSpeedSlider.asStateFlow()

    private val _discoveredBleDevices = MutableStateFlow<List<BleDiscoveredDevice>>(emptyList())
    val discoveredBleDevices: StateFlow<List<BleDiscoveredDevice>> = _discoveredBleDevices.asStateFlow()

    private val _bleScanning = MutableStateFlow(false)
    val bleScanning: StateFlow<Boolean> = _bleScanning.asStateFlow()

    private val _statusMessage = MutableStateFlow<StatusMessage?>(null)
    val statusMessage: StateFlow<StatusMessage?> = _statusMessage.asStateFlow()

    /**
     * Read once from storage; only unlockDeveloperOptions can change it, and only to true.
     */
    private val _developerUnlocked = MutableStateFlow(deviceRepository.isDeveloperUnlocked())
    val developerUnlocked: StateFlow<Boolean> = _developerUnlocked.asStateFlow()

    private val _otaUploading = MutableStateFlow(false)
    val otaUploading: StateFlow<Boolean> = _otaUploading.asStateFlow()

    /**
     * A text progress line supplied by the provisioning repository.
     */
    val bleProvisioningStatus: StateFlow<String?> =
        bleProvisioningRepository.provisioningStatus

    /** Schedules/alarms of the ACTIVE board only. */
    val schedules: StateFlow<List<ScheduleItem>> = combine(
        scheduleAlarmRepository.schedules,
        _activeBoardId
    ) { all, boardId ->
        if (boardId == null) emptyList() else all.filter { it.boardId == boardId }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Same filtering as schedules: an empty list when no board is selected, otherwise only the
     * alarms tagged with the selected board id.
     */
    val alarms: StateFlow<List<AlarmItem>> = combine(
        scheduleAlarmRepository.alarms,
        _activeBoardId
    ) { all, boardId ->
        if (boardId == null) emptyList() else all.filter { it.boardId == boardId }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * The running scan, kept so a new scan or stopBleScan can cancel it.
     */
    private var scanJob: Job? = null
    /** The board whose Wi-Fi is being sent over BLE; null until a provisioning starts. */
    private var provisioningBoardId: String? = null
    /**
     * The timer that clears the current status banner; it is replaced each time a message is
     * shown.
     */
    private var statusJob: Job? = null

    init {
        // Uses the device id the board reports in the message, not the active board, so an IP
        // reported by a background board is saved to the right device.
        mqttRepository.setOnDeviceInfoReceived { _, reportedDeviceId, ip ->
            updateDeviceIp(reportedDeviceId, ip)
        }
        // Mirror the active board's fan speed into the slider.
        viewModelScope.launch {
            // Because this collector stays alive for the life of the view model, fanSpeedState
            // keeps its upstream subscribed even with WhileSubscribed, and any incoming speed
            // change overwrites a slider value that is still being dragged.
            fanSpeedState.collect { speed -> _fanSpeedSlider.value = speed }
        }
        viewModelScope.launch {
            // The first saved device, or null when none are saved, is passed as the board that
            // untagged legacy schedules and alarms are assigned to.
            bleProvisioningRepository.lastReportedIp.collect { ip ->
                if (ip != null) {
                    // The IP from BLE provisioning belongs to the board being provisioned, not to
                    // the active board.
                    provisioningBoardId?.let { id -> updateDeviceIp(id, ip) }
                }
            }
        }
        // Restore saved devices and pick the board to open.
        refreshDevices()
        // The migration runs after refreshDevices so it sees the stored list, and before
        // ensureActiveBoard.
        scheduleAlarmRepository.migrateLegacyItems(_devices.value.firstOrNull()?.deviceId)
        ensureActiveBoard()
        viewModelScope.launch { mqttRepository.ensureConnected() }
    }

    /**
     * Builds one field of the active board's live state: the selector runs only when a board is
     * selected and has a state, and otherwise initial is used.
     */
    private fun <T> activeBoardState(
        initial: T,
        selector: (MqttRepository.BoardState) -> T,
    ): StateFlow<T> = combine(
        mqttRepository.getBoardStates(),
        _activeBoardId
    ) { states, boardId ->
        boardId?.let { states[it] }?.let(selector) ?: initial
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), initial)

    /** Selects the restored board if it still exists, else the first saved board. */
    fun ensureActiveBoard() {
        // Leaves an existing selection alone, so callers that need a new choice must clear
        // _activeBoardId first, as removeBoard does.
        if (_activeBoardId.value != null) return
        val saved = deviceRepository.getActiveDeviceId()
        when {
            // Example: if the stored id is "b2" but only "a1" and "c3" are saved, the stored id is
            // skipped and "a1" is opened; with no saved devices the selection stays null.
            saved != null && _devices.value.any { it.deviceId == saved } ->
                _activeBoardId.value = saved
            else -> _activeBoardId.value = _devices.value.firstOrNull()?.deviceId
        }
    }

    fun refreshDevices() {
        _devices.value = deviceRepository.getDevices()
    }

    fun deviceById(boardId: String): Nt01Device? =
        _devices.value.firstOrNull { it.deviceId == boardId }

    /**
     * Does not check that the id is saved; activeDevice would then be null while commands still go
     * to that id.
     */
    fun openBoard(boardId: String) {
        _activeBoardId.value = boardId
        deviceRepository.setActiveDeviceId(boardId)
    }

    fun renameBoard(boardId: String, roomName: String) {
        deviceRepository.renameDevice(boardId, roomName)
        refreshDevices()
    }

    /**
     * The order matters: the list is refreshed before ensureActiveBoard so the removed board
     * cannot be picked again, and the selection is reset to null so that ensureActiveBoard does
     * not return early.
     */
    fun removeBoard(boardId: String) {
        deviceRepository.removeDevice(boardId)
        scheduleAlarmRepository.removeForBoard(boardId)
        refreshDevices()
        if (_activeBoardId.value == boardId) {
            _activeBoardId.value = null
            ensureActiveBoard()
            // The new choice is stored only when one exists; once the last board is removed, the
            // stored active id is not changed here.
            _activeBoardId.value?.let { deviceRepository.setActiveDeviceId(it) }
        }
    }

    /** Save the name the user typed on the room-naming screen and open the board. */
    fun nameBoard(boardId: String, roomName: String) {
        // Renaming refreshes the list first, so the opened board already shows its new name.
        renameBoard(boardId, roomName)
        openBoard(boardId)
    }

    fun startBleScan() {
        // Only one scan runs at a time: any earlier one is cancelled and its results are cleared.
        scanJob?.cancel()
        _discoveredBleDevices.value = emptyList()
        _bleScanning.value = true

        scanJob = viewModelScope.launch {
            if (!bleProvisioningRepository.isBluetoothReady()) {
                publishStatus("Enable Bluetooth to scan for NT-01 devices.", true)
                _bleScanning.value = false
                return@launch
            }
            try {
                bleProvisioningRepository
                    .scanForDevices()
                    .collect { device ->
                        val next = _discoveredBleDevices.value.toMutableList()
                        // Results are kept unique by address. A device that is seen again is
                        // ignored, so its RSSI is not updated, and the list is re-sorted
                        // strongest-signal-first only when a new address shows up.
                        if (next.none { it.address == device.address }) {
                            next.add(device)
                            _discoveredBleDevices.value =
                                next.sortedByDescending { it.rssi }
                        }
                    }
            } catch (error: CancellationException) {
                // Cancellation from stopBleScan or a new scan is rethrown so it is not reported as
                // a scan error; finally still clears the scanning flag.
                throw error
            } catch (error: Exception) {
                publishStatus(error.message ?: "BLE scan failed", true)
            } finally {
                _bleScanning.value = false
            }
        }
    }

    fun stopBleScan() {
        scanJob?.cancel()
        _bleScanning.value = false
    }

    fun provisionDevice(
        discovered: BleDiscoveredDevice,
        ssid: String,
        password: String,
        onComplete: (Nt01Device) -> Unit
    ) {
        viewModelScope.launch {
            stopBleScan()
            // Set before provisioning starts so that an IP emitted on lastReportedIp during
            // provisionWifi is saved to this board and not to the active one.
            provisioningBoardId = Nt01DeviceId.normalize(discovered.deviceId)
            val result = bleProvisioningRepository.provisionWifi(discovered.address, ssid, password)
            val device = Nt01Device(
                discovered.modelName,
                Nt01DeviceId.normalize(discovered.deviceId),
            )
            if (result.isSuccess) {
                // Reads the IP this provisioning reported, if any. A null or blank value saves
                // the device without localIp, and updateDeviceIp can fill it in later.
                val ip = bleProvisioningRepository.lastReportedIp.value
                val saved = if (!ip.isNullOrBlank()) device.copy(localIp = ip) else device
                deviceRepository.addDevice(saved)
                refreshDevices()
                // Only called on success, after the device has been saved and the list refreshed,
                // so the callback's device is already in devices.
                onComplete(saved)
            } else {
                // On failure nothing is saved; the error text is shown, with a generic message
                // when the exception is missing or has no message.
                publishStatus(result.exceptionOrNull()?.message ?: "Provisioning failed", true)
            }
        }
    }

    fun enterSetupMode() {
        // Does nothing without a selected board; the success banner is shown once the publish call
        // returns.
        val boardId = _activeBoardId.value ?: return
        viewModelScope.launch {
            mqttRepository.publishSetupMode(boardId)
            publishStatus("Setup command sent over MQTT.", false)
        }
    }

    fun unlockDeveloperOptions(code: String): Boolean {
        // A wrong code changes no state and just returns false; a right one is stored, so the
        // unlock lasts across restarts.
        val ok = code == Nt01Constants.DEVELOPER_UNLOCK_CODE
        if (ok) {
            _developerUnlocked.value = true
            deviceRepository.setDeveloperUnlocked(true)
        }
        return ok
    }

    fun updateDeviceIp(deviceId: String, ip: String) {
        // Blank IPs are dropped, so an empty report never erases a known address.
        if (ip.isBlank()) return
        deviceRepository.updateDeviceIp(deviceId, ip)
        refreshDevices()
    }

    fun uploadOtaFirmware(firmwareBytes: ByteArray) {
        val device = activeBoardDevice()
        val ip = device?.localIp
        // Checked before any coroutine starts, so otaUploading never becomes true when there is no
        // target address.
        if (device == null || ip.isNullOrBlank()) {
            publishStatus("Device IP not available for OTA update.", true)
            return
        }

        viewModelScope.launch {
            _otaUploading.value = true
            publishStatus("Uploading firmware to $ip...", false)
            val result = otaRepository.uploadFirmware(ip, firmwareBytes)
            // Reset before the result is checked, so the uploading flag clears on both success and
            // failure.
            _otaUploading.value = false
            if (result.isSuccess) {
                publishStatus("OTA upload complete: ${result.getOrNull()}", false)
            } else {
                publishStatus(result.exceptionOrNull()?.message ?: "OTA upload failed", true)
            }
        }
    }

    fun reconnect() {
        viewModelScope.launch {
            publishStatus("Reconnecting to MQTT...", false)
            val ok = mqttRepository.connectWithRetry()
            if (ok) {
                // After a reconnect, only the active board's full schedule and alarm lists are
                // pushed again; other boards are not resynced here.
                syncAutomationToDevice()
                publishStatus("MQTT connected.", false)
            } else {
                publishStatus("Could not reach the broker. It will keep retrying in the background.", true)
            }
        }
    }

    private fun activeBoardDevice(): Nt01Device? =
        _devices.value.firstOrNull { it.deviceId == _activeBoardId.value }

    /**
     * The caller passes the state it is showing now, and the inverse of that is sent.
     */
    fun toggleSwitch(index: Int, current: Boolean) = setSwitch(index, !current)

    /**
     * Optimistic switch control: reflect the intent locally right now, then send
     * it over MQTT.
     */
    fun setSwitch(index: Int, on: Boolean) {
        // The local state is set before the publish, so switch1State and the others change at
        // once, without waiting for the board to echo the change.
        val boardId = _activeBoardId.value ?: return
        mqttRepository.setSwitchLocal(boardId, index, on)
        mqttRepository.publishSwitch(boardId, index, on)
    }

    fun toggleFan(current: Boolean) = setFan(!current)

    fun setFan(on: Boolean) {
        val boardId = _activeBoardId.value ?: return
        mqttRepository.setFanLocal(boardId, on)
        mqttRepository.publishFan(boardId, on)
    }

    fun onFanSpeedChange(speed: Int) {
        // Only the slider moves while dragging; example: 130 becomes 100 and -5 becomes 0, and
        // nothing is sent until onFanSpeedChangeComplete.
        _fanSpeedSlider.value = speed.coerceIn(0, 100)
    }

    fun onFanSpeedChangeComplete(speed: Int) {
        val boardId = _activeBoardId.value ?: return
        // Clamped the same way as the slider, so the final value sent is always within 0 to 100.
        val clamped = speed.coerceIn(0, 100)
        mqttRepository.setFanSpeedLocal(boardId, clamped)
        mqttRepository.publishFanSpeed(boardId, clamped)
    }

    // ── Schedules (adds target the active board) ──────────────────────────────

    fun addSchedule(item: ScheduleItem) {
        val boardId = _activeBoardId.value ?: return
        // New schedules always go to the selected board; any boardId already on the item is
        // overwritten.
        val tagged = item.copy(boardId = boardId)
        scheduleAlarmRepository.addSchedule(tagged)
        // The single item is sent first, then the full list for that board, read from the
        // repository after the add so the list includes the new entry.
        mqttRepository.publishSchedule(boardId, tagged)
        // Also push the board's full schedule list.
        mqttRepository.publishSchedulesSync(boardId, schedulesFor(boardId))
        publishStatus("Schedule sent to ${boardLabel(boardId)}.", false)
    }

    fun updateSchedule(item: ScheduleItem) {
        // Updates keep the item's own board when it has one, so editing a schedule for a board
        // that is not selected still targets that board.
        val boardId = item.boardId ?: _activeBoardId.value ?: return
        val tagged = item.copy(boardId = boardId)
        scheduleAlarmRepository.updateSchedule(tagged)
        mqttRepository.publishSchedule(boardId, tagged)
        mqttRepository.publishSchedulesSync(boardId, schedulesFor(boardId))
        publishStatus("Schedule updated on ${boardLabel(boardId)}.", false)
    }

    /** Delete the schedule and notify the firmware. */
    fun removeSchedule(item: ScheduleItem) {
        // Uses the item's own board when set, so the delete message and the re-synced list go to
        // the board that owned the schedule.
        val boardId = item.boardId ?: _activeBoardId.value ?: return
        scheduleAlarmRepository.removeSchedule(item.id)
        mqttRepository.publishScheduleDelete(boardId, item)
        mqttRepository.publishSchedulesSync(boardId, schedulesFor(boardId))
        publishStatus("Schedule removed from ${boardLabel(boardId)}.", false)
    }

    // ── Alarms (adds target the active board) ─────────────────────────────────

    fun addAlarm(item: AlarmItem) {
        val boardId = _activeBoardId.value ?: return
        val tagged = item.copy(boardId = boardId)
        scheduleAlarmRepository.addAlarm(tagged)
        mqttRepository.publishAlarm(boardId, tagged)
        mqttRepository.publishAlarmsSync(boardId, alarmsFor(boardId))
        publishStatus("Alarm sent to ${boardLabel(boardId)}.", false)
    }

    /**
     * Only alarms of the selected board can be removed; an unknown id, or one belonging to another
     * board, returns without changes, and no banner is shown.
     */
    fun removeAlarm(id: String) {
        val boardId = _activeBoardId.value ?: return
        val alarm = scheduleAlarmRepository.alarms.value.firstOrNull {
            it.id == id && it.boardId == boardId
        } ?: return
        scheduleAlarmRepository.removeAlarm(id)
        mqttRepository.publishAlarmDelete(boardId, alarm)
        mqttRepository.publishAlarmsSync(boardId, alarmsFor(boardId))
    }

    private fun schedulesFor(boardId: String): List<ScheduleItem> =
        scheduleAlarmRepository.schedules.value.filter { it.boardId == boardId }

    private fun alarmsFor(boardId: String): List<AlarmItem> =
        scheduleAlarmRepository.alarms.value.filter { it.boardId == boardId }

    /**
     * Falls back to the raw id when the board is not in the saved list, for example after it has
     * been removed.
     */
    private fun boardLabel(boardId: String): String =
        deviceById(boardId)?.title ?: boardId

    /**
     * Re-push the active board's complete schedule + alarm lists.
     */
    private fun syncAutomationToDevice() {
        val boardId = _activeBoardId.value ?: return
        mqttRepository.publishSchedulesSync(boardId, schedulesFor(boardId))
        mqttRepository.publishAlarmsSync(boardId, alarmsFor(boardId))
    }

    private fun publishStatus(message: String, isError: Boolean) {
        // Cancelling the previous timer gives the new message its full display time instead of
        // being cleared by an older timer.
        statusJob?.cancel()
        _statusMessage.value = StatusMessage(message, isError)
        statusJob = viewModelScope.launch {
            // Errors stay for 6 s and other messages for 3.5 s, after which the banner clears
            // itself.
            delay(if (isError) 6_000 else 3_500)
            _statusMessage.value = null
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Stops any scan and closes the BLE and MQTT connections; viewModelScope is cancelled by
        // the framework, which ends the collectors started in init.
        stopBleScan()
        bleProvisioningRepository.disconnect()
        mqttRepository.disconnect()
    }
}
