package com.example.intenyte

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.intenyte.ble.BleProvisioningRepository
import com.example.intenyte.device.BleDiscoveredDevice
import com.example.intenyte.device.DeviceRepository
import com.example.intenyte.stubs.Nt01BleBoard
import com.example.intenyte.wifi.WifiCredentialStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class BleProvisioningTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val adapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val board = Nt01BleBoard("tbble1", "127.0.0.1:8080")

    @Before fun phoneAndBoard() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(adapter).setEnabled(true)
        board.advertise(app)
    }

    private fun viewModel() = ViewModelProvider(rule.activity)[SmartHomeViewModel::class.java]

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun openScanAndPick() {
        rule.onNodeWithContentDescription("Register new board").performClick()
        waitFor("tbble1")
        rule.onNodeWithText("tbble1", substring = true).performClick()
    }

    @Test fun addsABoardOverBleOnThePhonesWifi() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("Home") })
        Nt01BleBoard("tbble2", "127.0.0.1:8081", "AA:BB:CC:00:00:02", rssi = -30).advertise(app)

        rule.onNodeWithContentDescription("Register new board").performClick()
        waitFor("tbble1")
        waitFor("tbble2")
        val top = { id: String -> rule.onNodeWithText(id, substring = true).fetchSemanticsNode().boundsInRoot.top }
        assertTrue("strongest first", top("tbble2") < top("tbble1"))
        rule.onNodeWithText("tbble1", substring = true).performClick()
        rule.onNodeWithText("Home").performClick()
        rule.onNodeWithText("Wi-Fi password").performTextInput("secret")
        rule.onNodeWithText("Send").performClick()
        waitFor("Name the room")
        rule.onNodeWithText("Room name").performTextInput("Kitchen")
        rule.onNodeWithText("Save").performClick()

        waitFor("Lights")
        rule.onNodeWithText("Kitchen").assertIsDisplayed()
        val saved = DeviceRepository(app).getDevices().single()
        assertEquals(listOf("tbble1", "127.0.0.1:8080", "Kitchen"), listOf(saved.deviceId, saved.localIp, saved.roomName))
        assertEquals("""{"ssid":"Home","pass":"secret"}""", board.wifiConfig)
        assertEquals("secret", WifiCredentialStore(app).getPassword("Home"))

        // A second board set up while Kitchen is open gets its own IP; Kitchen keeps its one.
        rule.runOnIdle { viewModel().provisionDevice(BleDiscoveredDevice("AA:BB:CC:00:00:02", "NT-01", "tbble2", -30), "Home", "secret") {} }
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); DeviceRepository(app).getDevices().size == 2 }
        assertEquals(listOf("127.0.0.1:8080", "127.0.0.1:8081"), DeviceRepository(app).getDevices().map { it.localIp })
    }

    @Test fun blankSsidIsRefused() {
        openScanAndPick()
        // Leaving the scan stops it, which is no error.
        rule.waitForIdle()
        assertNull(viewModel().statusMessage.value)
        rule.onNodeWithText("Send").performClick()
        waitFor("Wi-Fi SSID is required")
        assertNull(board.wifiConfig)
    }

    @Test fun bluetoothOffGivesItsMessage() {
        shadowOf(adapter).setEnabled(false)
        rule.onNodeWithContentDescription("Register new board").performClick()
        waitFor("Enable Bluetooth to scan for NT-01 devices.")
    }

    @Test fun requestSetupModeWritesEnterOverBle() {
        val result = runBlocking { BleProvisioningRepository(app).requestSetupMode(board.address) }
        assertTrue(result.isSuccess)
        assertEquals("ENTER", board.setupCommand)
    }
}
