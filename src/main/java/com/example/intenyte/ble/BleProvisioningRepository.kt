/*
 * Finds matching boards over BLE and sends them either Wi-Fi credentials or a setup command over a
 * short-lived GATT connection. Scanning is a cold callbackFlow, filtered by the service UUID, that
 * emits each device address once. provisionWifi and requestSetupMode each close any previous
 * session, open a new GattSession, wait for it to be ready, perform one characteristic write,
 * pause, and disconnect. GattSession turns Android's GATT callbacks into CompletableDeferred
 * results, which connect and writeCharacteristic await with timeouts. During provisionWifi, status
 * notifications from the board update provisioningStatus, and an "ip" field in them updates
 * lastReportedIp.
 */
package com.example.intenyte.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import com.example.intenyte.Nt01Constants
import com.example.intenyte.device.BleDiscoveredDevice
import com.example.intenyte.device.Nt01DeviceId
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import org.json.JSONObject

/**
 * Holds at most one GattSession at a time in session, and each operation replaces it, so
 * overlapping calls on one instance close each other's connection.
 */
class BleProvisioningRepository(private val context: Context) {
    private val bluetoothManager: BluetoothManager =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    /**
     * Progress text set by provisionWifi and overwritten verbatim by each status notification
     * string; null until the first provisioning attempt.
     */
    private val _provisioningStatus = MutableStateFlow<String?>(null)
    val provisioningStatus: StateFlow<String?> = _provisioningStatus.asStateFlow()

    /**
     * Last non-blank ip value parsed from a JSON status notification during provisionWifi.
     */
    private val _lastReportedIp = MutableStateFlow<String?>(null)
    val lastReportedIp: StateFlow<String?> = _lastReportedIp.asStateFlow()

    /**
     * Active connection or null; only disconnect clears it, and the two operations replace it.
     */
    private var session: GattSession? = null

    private fun getAdapter(): BluetoothAdapter? = bluetoothManager.adapter

    /**
     * Returns false both when the device has no Bluetooth adapter and when the adapter is switched
     * off.
     */
    fun isBluetoothReady(): Boolean {
        val adapter = getAdapter() ?: return false
        return adapter.isEnabled
    }

    /**
     * Each collector starts its own low-latency scan, and cancelling the collector stops that scan
     * through awaitClose.
     */
    fun scanForDevices(): Flow<BleDiscoveredDevice> = callbackFlow {
        val adapter = getAdapter()
        // Closing with an exception ends the flow, so collectors receive the error instead of
        // waiting indefinitely.
        if (adapter == null) {
            close(IllegalStateException("Bluetooth is unavailable"))
            return@callbackFlow
        }

        // Dedupes by MAC address, so a device that advertises repeatedly is emitted once per
        // collection and later RSSI changes are not reported.
        val seen = mutableSetOf<String>()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val address = result.device?.address ?: return
                if (!seen.add(address)) return
                // trySend does not suspend, because scan callbacks cannot suspend; if the channel
                // buffer is full, the result is dropped.
                parseDevice(result)?.let { trySend(it) }
            }

            // A scan failure ends the flow, with the platform error code included in the message.
            override fun onScanFailed(errorCode: Int) {
                close(IllegalStateException("BLE scan failed ($errorCode)"))
            }
        }

        val filters = listOf(
            ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(SERVICE_UUID))
                .build()
        )
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        adapter.bluetoothLeScanner.startScan(filters, settings, callback)
        awaitClose {
            // Wrapped in runCatching so that a throwing scanner call cannot escape flow
            // cancellation.
            runCatching { adapter.bluetoothLeScanner.stopScan(callback) }
        }
    }

    /**
     * Uses the device name first and the advertised name second. When Nt01DeviceId.fromBleName
     * returns null, it falls back to an ID built from the MAC address.
     */
    private fun parseDevice(result: ScanResult): BleDiscoveredDevice? {
        val name = result.device.name ?: result.scanRecord?.deviceName
        val deviceId = Nt01DeviceId.fromBleName(name)
            ?: macDerivedId(result.device.address)
        return BleDiscoveredDevice(
            address = result.device.address,
            modelName = Nt01Constants.MODEL_NAME,
            deviceId = deviceId,
            rssi = result.rssi
        )
    }

    /**
     * Example: "AA:BB:CC:DD:EE:FF" compacts to "AABBCCDDEEFF", and its last six characters give
     * "ntDDEEFF". A null address, or one shorter than six characters after removing colons, gives
     * DEFAULT_DEVICE_ID.
     */
    private fun macDerivedId(address: String?): String {
        val compact = address?.replace(":", "")?.uppercase().orEmpty()
        if (compact.length < 6) return Nt01Constants.DEFAULT_DEVICE_ID
        return "nt${compact.takeLast(6)}"
    }

    /**
     * Runs on the IO dispatcher. A blank SSID, a missing adapter, a failed connect or a failed
     * write is returned as a failed Result; an empty password is accepted.
     */
    suspend fun provisionWifi(address: String, ssid: String, password: String): Result<String> =
        withContext(Dispatchers.IO) {
            if (ssid.isBlank()) {
                return@withContext Result.failure(IllegalArgumentException("Wi-Fi SSID is required"))
            }

            val adapter = getAdapter()
            // getRemoteDevice throws IllegalArgumentException for a malformed address, so only a
            // null adapter reaches this failure branch.
            val device = adapter?.getRemoteDevice(address)
                ?: return@withContext Result.failure(IllegalStateException("Bluetooth device not found"))

            // Closes any earlier session first, so only one GATT connection is open.
            disconnect()
            _provisioningStatus.value = "Connecting to device..."
            // An IP from an earlier session belongs to another board.
            _lastReportedIp.value = null
            // Each notification string becomes the status text as is. If it is JSON with a
            // non-blank ip, it also updates lastReportedIp.
            val gattSession = GattSession(context) { status ->
                _provisioningStatus.value = status
                parseIpFromStatus(status)?.let { ip ->
                    _lastReportedIp.value = ip
                }
            }
            session = gattSession

            // Suspends for up to CONNECT_TIMEOUT_MS until services are discovered and
            // notifications are enabled; any failure or timeout yields false.
            val connected = gattSession.connect(device)
            if (!connected) {
                disconnect()
                return@withContext Result.failure(IOException("Failed to connect over BLE"))
            }

            _provisioningStatus.value = "Sending Wi-Fi credentials..."
            // Produces compact JSON such as {"ssid":"Home","pass":"secret"}, encoded as UTF-8;
            // JSONObject escapes quotes in either value.
            val payload = JSONObject()
                .put("ssid", ssid)
                .put("pass", password)
                .toString()
                .toByteArray(Charsets.UTF_8)

            // Waits up to WRITE_TIMEOUT_MS; GattSession decides which write outcomes count as
            // success.
            val written = gattSession.writeWifiCredentials(payload)
            if (!written) {
                disconnect()
                return@withContext Result.failure(IOException("Failed to write Wi-Fi credentials"))
            }

            // Keeps the link open for 1.2 s after the write, during which status notifications can
            // still update both flows.
            delay(1200)
            disconnect()
            // Success means only that the credentials were delivered. Whether the board joined
            // Wi-Fi shows up only in notifications that arrived before the disconnect.
            _provisioningStatus.value = "Credentials sent. Device is joining Wi-Fi..."
            Result.success("Provisioning sent")
        }

    /**
     * Follows the same connect, write and close sequence as provisionWifi, but writes the literal
     * "ENTER" to the setup characteristic and ignores status notifications.
     */
    suspend fun requestSetupMode(address: String): Result<Unit> = withContext(Dispatchers.IO) {
        val adapter = getAdapter()
        val device = adapter?.getRemoteDevice(address)
            ?: return@withContext Result.failure(IllegalStateException("Bluetooth device not found"))

        disconnect()
        val gattSession = GattSession(context) { }
        session = gattSession
        val connected = gattSession.connect(device)
        if (!connected) {
            disconnect()
            return@withContext Result.failure(IOException("Failed to connect over BLE"))
        }

        val payload = "ENTER".toByteArray(Charsets.UTF_8)
        // Returns false if the board exposes no setup characteristic, because readiness requires
        // only the Wi-Fi characteristic.
        val written = gattSession.writeSetupCommand(payload)
        // Disconnects after 400 ms whether or not the write succeeded, so the result is checked
        // only after closing.
        delay(400)
        disconnect()
        if (!written) {
            return@withContext Result.failure(IOException("Setup command failed"))
        }
        Result.success(Unit)
    }

    /**
     * Idempotent: with no session it does nothing, and closing a session completes any pending
     * awaits with false.
     */
    fun disconnect() {
        session?.close()
        session = null
    }

    private fun parseIpFromStatus(statusJson: String): String? {
        return runCatching {
            val json = JSONObject(statusJson)
            json.optString("ip").takeIf { it.isNotBlank() }
        }.getOrNull()
    }

    companion object {
        private const val TAG = "BleProvisioning"
        private val SERVICE_UUID: UUID = UUID.fromString(Nt01Constants.BLE_SERVICE_UUID)
        private val WIFI_UUID: UUID = UUID.fromString(Nt01Constants.BLE_CHAR_WIFI_CONFIG)
        private val STATUS_UUID: UUID = UUID.fromString(Nt01Constants.BLE_CHAR_STATUS)
        private val SETUP_UUID: UUID = UUID.fromString(Nt01Constants.BLE_CHAR_SETUP)
        /**
         * Descriptor on the status characteristic that is written with ENABLE_NOTIFICATION_VALUE
         * to turn notifications on.
         */
        private val CLIENT_CONFIG_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        /**
         * Bounds the wait for a ready session in connect; WRITE_TIMEOUT_MS bounds each
         * characteristic write.
         */
        private const val CONNECT_TIMEOUT_MS = 15_000L
        private const val WRITE_TIMEOUT_MS = 10_000L
    }

    /**
     * Wraps one BluetoothGatt connection and is not reused after close. Each kind of wait has its
     * own deferred, which callbacks complete at most once.
     */
    private class GattSession(
        private val context: Context,
        private val onStatus: (String) -> Unit
    ) {
        private var gatt: BluetoothGatt? = null
        private var wifiCharacteristic: BluetoothGattCharacteristic? = null
        private var setupCharacteristic: BluetoothGattCharacteristic? = null
        /** Completed when GATT is ready or connect fails/times out. */
        private var readyDeferred: CompletableDeferred<Boolean>? = null
        /** Completed when a characteristic write ACKs (or the device drops BLE during the write). */
        private var writeDeferred: CompletableDeferred<Boolean>? = null
        /**
         * Set for the duration of a write, so a disconnect then can be told apart from one during
         * connecting or idle time.
         */
        private var writeInFlight: Boolean = false

        private val callback = object : BluetoothGattCallback() {
            // On connect, it requests a 512-byte MTU and starts discovery; readiness is decided
            // later, in onServicesDiscovered or onDescriptorWrite.
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        android.util.Log.d(TAG, "GATT connected, requesting MTU")
                        gatt.requestMtu(512)
                        gatt.discoverServices()
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        android.util.Log.d(TAG, "GATT disconnected status=$status")
                        // A disconnect while a write is pending counts as success (device reboot).
                        if (writeInFlight) {
                            android.util.Log.d(TAG, "Disconnect during credential write; treating as success (device reboot)")
                            writeInFlight = false
                            completeWrite(true)
                        } else {
                            completeWrite(false)
                        }
                        // Unblocks connect if the link drops before the session is ready; after
                        // readiness it has no effect, because the deferred is already completed.
                        completeReady(false)
                    }
                }
            }

            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
                android.util.Log.d(TAG, "MTU changed mtu=$mtu status=$status")
            }

            // Readiness requires the service and the Wi-Fi characteristic; the setup and status
            // characteristics are optional. When the status descriptor exists, readiness waits for
            // the descriptor write to finish.
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    android.util.Log.e(TAG, "Service discovery failed status=$status")
                    completeReady(false)
                    return
                }
                val service = gatt.getService(SERVICE_UUID)
                if (service == null) {
                    android.util.Log.e(TAG, "NT-01 service not found")
                    completeReady(false)
                    return
                }
                wifiCharacteristic = service.getCharacteristic(WIFI_UUID)
                setupCharacteristic = service.getCharacteristic(SETUP_UUID)
                val statusCharacteristic = service.getCharacteristic(STATUS_UUID)
                if (wifiCharacteristic == null) {
                    android.util.Log.e(TAG, "Wi-Fi characteristic not found")
                    completeReady(false)
                    return
                }
                if (statusCharacteristic != null) {
                    gatt.setCharacteristicNotification(statusCharacteristic, true)
                    val descriptor = statusCharacteristic.getDescriptor(CLIENT_CONFIG_UUID)
                    if (descriptor != null) {
                        writeDescriptorCompat(
                            gatt,
                            descriptor,
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        )
                        // Returns here so that completeReady runs from onDescriptorWrite, after
                        // notifications are enabled.
                        return
                    }
                }
                completeReady(true)
            }

            override fun onDescriptorWrite(
                gatt: BluetoothGatt,
                descriptor: BluetoothGattDescriptor,
                status: Int
            ) {
                android.util.Log.d(TAG, "Descriptor write status=$status")
                // This is the only descriptor write the session performs, so its status decides
                // readiness.
                completeReady(status == BluetoothGatt.GATT_SUCCESS)
            }

            override fun onCharacteristicWrite(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                status: Int
            ) {
                android.util.Log.d(
                    TAG,
                    "Characteristic write uuid=${characteristic.uuid} status=$status"
                )
                // Cleared before completing, so a later disconnect is not also treated as a
                // successful write.
                writeInFlight = false
                completeWrite(isProvisionSuccessStatus(status))
            }

            override fun onCharacteristicChanged(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic
            ) {
                // Reads the value as a string from offset 0 of the characteristic's stored value,
                // using this deprecated callback form.
                val value = characteristic.getStringValue(0) ?: return
                android.util.Log.d(TAG, "Status notification: $value")
                onStatus(value)
            }
        }

        // 133 is the generic GATT error status, also accepted here.
        private fun isProvisionSuccessStatus(status: Int): Boolean =
            status == BluetoothGatt.GATT_SUCCESS ||
                status == 133

        /**
         * Must be called before either write, with a fresh deferred for each call; a timeout
         * yields false. The gatt is kept even after a timeout, so close can still release it.
         */
        suspend fun connect(device: BluetoothDevice): Boolean {
            readyDeferred = CompletableDeferred()
            gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
            return withTimeoutOrNull(CONNECT_TIMEOUT_MS) {
                readyDeferred?.await()
            } ?: false
        }

        suspend fun writeWifiCredentials(payload: ByteArray): Boolean {
            val characteristic = wifiCharacteristic ?: return false
            return writeCharacteristic(characteristic, payload)
        }

        suspend fun writeSetupCommand(payload: ByteArray): Boolean {
            val characteristic = setupCharacteristic ?: return false
            return writeCharacteristic(characteristic, payload)
        }

        private suspend fun writeCharacteristic(
            characteristic: BluetoothGattCharacteristic,
            payload: ByteArray
        ): Boolean {
            // Returns false without waiting if connect never produced a gatt or close has already
            // run.
            val currentGatt = gatt ?: return false
            writeDeferred = CompletableDeferred()
            writeInFlight = true
            // A false result means the stack did not accept the write, so no write callback will
            // arrive.
            val started = writeCharacteristicCompat(currentGatt, characteristic, payload)
            if (!started) {
                android.util.Log.e(TAG, "writeCharacteristic returned false (GATT busy?)")
                writeInFlight = false
                return false
            }
            // A timeout yields false but leaves writeInFlight set until close resets it.
            return withTimeoutOrNull(WRITE_TIMEOUT_MS) {
                writeDeferred?.await()
            } ?: false
        }

        @Suppress("DEPRECATION")
        private fun writeCharacteristicCompat(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            payload: ByteArray
        ): Boolean {
            // From API 33 the value is passed directly and the call returns a status code; older
            // levels set the value on the characteristic and return a boolean.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val result = gatt.writeCharacteristic(
                    characteristic,
                    payload,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                )
                result == BluetoothStatusCodes.SUCCESS
            } else {
                characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                characteristic.value = payload
                gatt.writeCharacteristic(characteristic)
            }
        }

        @Suppress("DEPRECATION")
        private fun writeDescriptorCompat(
            gatt: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            value: ByteArray
        ): Boolean {
            // Uses the same API-level split as writeCharacteristicCompat, applied to descriptors.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val result = gatt.writeDescriptor(
                    descriptor,
                    value
                )
                result == BluetoothStatusCodes.SUCCESS
            } else {
                descriptor.value = value
                gatt.writeDescriptor(descriptor)
            }
        }

        /**
         * Disconnect and close are guarded separately, so if one throws, the other and the state
         * reset still run. Completing both deferreds with false releases any caller that is still
         * waiting.
         */
        fun close() {
            runCatching { gatt?.disconnect() }
            runCatching { gatt?.close() }
            gatt = null
            wifiCharacteristic = null
            setupCharacteristic = null
            writeInFlight = false
            completeReady(false)
            completeWrite(false)
        }

        /**
         * Completing only when not yet completed turns late or repeated callbacks into no-ops.
         */
        private fun completeReady(success: Boolean) {
            readyDeferred?.takeIf { !it.isCompleted }?.complete(success)
        }

        private fun completeWrite(success: Boolean) {
            writeDeferred?.takeIf { !it.isCompleted }?.complete(success)
        }
    }
}
