/*
 * Stand-in for the BLE side of an NT-01 board, under Robolectric's Bluetooth shadows.
 * A scan finds it as NT-01-<id> advertising Nt01Constants.BLE_SERVICE_UUID. Connected to, it offers
 * that service with the Wi-Fi config, status (notify, CCC descriptor 00002902-…), setup and device
 * info characteristics. It acknowledges the Wi-Fi write and notifies a status JSON with its ip,
 * e.g. {"state":"connected","ip":"127.0.0.1:8080"}, and takes the setup command ("ENTER").
 * It keeps what was written (wifiConfig, setupCommand).
 */
package com.example.intenyte.stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import com.example.intenyte.Nt01Constants
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

// The shadows read and write characteristic values through the pre-API 33 calls.
@Suppress("DEPRECATION")
class Nt01BleBoard(
    val deviceId: String,
    private val ip: String,
    val address: String = "AA:BB:CC:00:00:01",
    private val rssi: Int = -50,
) {
    @Volatile var wifiConfig: String? = null; private set
    @Volatile var setupCommand: String? = null; private set

    private val serviceUuid = UUID.fromString(Nt01Constants.BLE_SERVICE_UUID)

    /** Advertises to the phone's scanner and accepts the phone's GATT connections. */
    fun advertise(context: Context) {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setGattConnectionInterceptor { gatt -> accept(gatt) }
        val record = ScanRecord.parseFromBytes(advertisement())
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, record, rssi, System.nanoTime()))
    }

    /** Flags, the complete 128-bit service UUID list and the complete local name. */
    private fun advertisement(): ByteArray {
        val name = "NT-01-$deviceId".toByteArray()
        return ByteBuffer.allocate(3 + 18 + 2 + name.size).order(ByteOrder.LITTLE_ENDIAN)
            .put(byteArrayOf(2, 0x01, 0x06))
            .put(byteArrayOf(17, 0x07)).putLong(serviceUuid.leastSignificantBits).putLong(serviceUuid.mostSignificantBits)
            .put(byteArrayOf((name.size + 1).toByte(), 0x09)).put(name)
            .array()
    }

    private fun accept(gatt: BluetoothGatt) {
        val service = BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val wifi = characteristic(Nt01Constants.BLE_CHAR_WIFI_CONFIG, BluetoothGattCharacteristic.PROPERTY_WRITE)
        val status = characteristic(Nt01Constants.BLE_CHAR_STATUS, BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY)
        status.addDescriptor(BluetoothGattDescriptor(CCC_UUID, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        val setup = characteristic(Nt01Constants.BLE_CHAR_SETUP, BluetoothGattCharacteristic.PROPERTY_WRITE)
        val info = characteristic(Nt01Constants.BLE_CHAR_DEVICE_INFO, BluetoothGattCharacteristic.PROPERTY_READ)
        info.setValue(JSONObject().put("id", deviceId).toString())
        listOf(wifi, status, setup, info).forEach { service.addCharacteristic(it) }

        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(status)
        val app = shadow.gattCallback
        // The phone's callback is reached through this link, so the board sees each write.
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, s: Int, newState: Int) = app.onConnectionStateChange(g, s, newState)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, s: Int) = app.onMtuChanged(g, mtu, s)
            override fun onServicesDiscovered(g: BluetoothGatt, s: Int) = app.onServicesDiscovered(g, s)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, s: Int) = app.onDescriptorWrite(g, d, s)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, s: Int) {
                val written = c.getStringValue(0)
                when (c.uuid) {
                    wifi.uuid -> wifiConfig = written
                    setup.uuid -> setupCommand = written
                }
                app.onCharacteristicWrite(g, c, s)
                if (c.uuid == wifi.uuid) {
                    val json = JSONObject().put("state", "connected").put("ip", ip).toString().toByteArray()
                    status.setValue(json)
                    app.onCharacteristicChanged(g, status, json)
                }
            }
        })
        shadow.notifyConnection(address)
    }

    private fun characteristic(uuid: String, properties: Int) =
        BluetoothGattCharacteristic(UUID.fromString(uuid), properties, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)

    private companion object {
        val CCC_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
