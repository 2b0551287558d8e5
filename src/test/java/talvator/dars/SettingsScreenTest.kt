/*
 * The settings screen composed in a ComponentActivity: a main-page switch reaches its reader
 * (scanning off stops the scanners, the status overlay off hides the map label), the live URL is
 * refused when bad and kept when good, the PIN reset gives a new six-digit PIN, and a scanner
 * command goes out on the GATT link, the channel key is generated, saved, shared and read back, and
 * the test drones reach the map client at the map centre; the map filter's switches write what
 * DjiFeedOverlay reads, and the DJI app's credentials clear the bridge's start error. Each test
 * builds its own map view and stops what it starts, so no static handle (the map view, the map
 * component, the GATT scanner) outlives it.
 */
package talvator.dars

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.galdetix.android.droneid.DroneIDDropDownReceiver
import com.galdetix.android.droneid.DroneIDMapComponent
import com.galdetix.android.maps.MapView
import com.galdetix.android.widgets.s
import com.galdetix.android.widgets.y
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import talvator.dars.ComposeTestSupport.click
import talvator.dars.ComposeTestSupport.closeAll
import talvator.dars.ComposeTestSupport.compose
import talvator.dars.ComposeTestSupport.find
import talvator.dars.ComposeTestSupport.texts

/**
 * Robolectric provides the Bluetooth and package-manager shadows and a main looper that the
 * helpers idle by hand.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val context = RuntimeEnvironment.getApplication()
    private val viewModel = DroneViewModel()
    private val map = MapView(context)
    /**
     * Set only by the tests that start a component or a scanner, so stop tears down just those.
     */
    private var component: DroneIDMapComponent? = null
    private var scanner: AdvertSettings? = null

    @After
    fun stop() {
        // Composed screens close first; the component is destroyed with the same map it was
        // created with.
        closeAll()
        component?.onDestroy(context, map)
        scanner?.stopScanning()
    }

    /**
     * Returns a function rather than a node: callers call it again after each action to read the
     * tree as it is then; page "" is the main page.
     */
    private fun screen(page: String): () -> SemanticsNode {
        val receiver = DroneIDDropDownReceiver(map, context, viewModel, ReplayController(map))
        return compose { SettingsScreen(receiver, page, onBack = {}) }
    }

    /**
     * A missing text throws a NullPointerException here, failing the test at the lookup.
     */
    private fun node(root: SemanticsNode, text: String) = find(root, text)!!

    /** Types into the text field labelled [label], then presses its SAVE button; returns the line shown. */
    private fun save(root: () -> SemanticsNode, label: String, value: String, button: String): String {
        // The labelled node may not carry the set-text action itself, so the walk climbs parents
        // until one does; reaching the root without one throws.
        var field: SemanticsNode? = node(root(), label)
        while (field!!.config.getOrNull(SemanticsActions.SetText) == null) field = field.parent
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        // The looper is idled so the typed text is in state before the button reads it.
        ShadowLooper.idleMainLooper()
        click(node(root(), button))
        // Takes the last shown line starting with either prefix, which is the status line after
        // the save.
        return texts(root()).map { it.second }.last { it.startsWith("Live URL") || it.startsWith("Not a valid") }
    }

    @Test
    fun mainPageSwitchesReachTheirReaders() {
        // Robolectric's Wi-Fi Aware attaches without a session unless given one: left out here.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI_AWARE, false)
        // Grants every permission the plugin reports missing, so onCreate can start scanning, as
        // the assertion after it checks.
        shadowOf(context).grantPermissions(*DronePermissions.getMissingPermissions(context).toTypedArray())
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        component = DroneIDMapComponent().also { it.onCreate(context, Intent(), map) }
        ShadowLooper.idleMainLooper()
        assertTrue(DroneIDMapComponent.isScanning())
        val root = screen("")

        // Turning scanning off must clear isScanning and leave no BLE scan callback registered.
        click(node(root(), "Scanning"))
        assertFalse(DroneIDMapComponent.isScanning())
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks.isEmpty())

        click(node(root(), "Status overlay on the map"))
        // single fails unless that group holds exactly one widget, whose visible field must be
        // false after the switch.
        val label = widgets((map.b("rootLayoutWidget") as y).g(5)).single()
        val visible = s::class.java.getDeclaredField("visible").apply { isAccessible = true }
        assertFalse(visible.getBoolean(label))
    }

    /**
     * Reads the private children list by reflection with an unchecked cast.
     */
    private fun widgets(group: Any): List<Any> =
        group.javaClass.getDeclaredField("children").apply { isAccessible = true }.get(group) as List<Any>

    @Test
    fun liveUrlBadRefusedGoodSaved() {
        talvator.stubs.AndroidKeyStoreStandIn.install()
        val root = screen("enterprise")
        val label = "Live URL (rtmp://server/app/key)"
        // An http URL is refused and leaves the stored URL empty; an rtmp URL with a {drone_sn}
        // segment is saved exactly as typed.
        assertEquals("Not a valid live URL: use rtmp://server/app/key", save(root, label, "http://x/y", "SAVE · LIVE URL"))
        assertEquals("", DarsSettingsStore.getLiveUrl(context))
        assertEquals("Live URL saved", save(root, label, "rtmp://127.0.0.1/live/{drone_sn}", "SAVE · LIVE URL"))
        assertEquals("rtmp://127.0.0.1/live/{drone_sn}", DarsSettingsStore.getLiveUrl(context))
    }

    @Test
    fun pinResetGivesANewSixDigitPin() {
        val root = screen("enterprise")
        // The PIN read before the reset must differ from the new one, which must be six digits and
        // shown on screen.
        val before = DarsSettingsStore.getPin(context)
        click(node(root(), "RESET PIN"))
        val after = DarsSettingsStore.getPin(context)
        assertTrue(after.matches(Regex("\\d{6}")))
        assertNotEquals(before, after)
        assertTrue(texts(root()).any { it.second == after })
    }

    @Test
    fun scannerCommandGoesToTheGattLink() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice("11:22:33:44:55:66")
        // Advertising data: length 7 covers the type byte 0x09, a complete local name, plus the
        // six characters of DARS-1; RSSI is -60.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(
            ScanResult(device, ScanRecord.parseFromBytes(byteArrayOf(7, 0x09, 'D'.code.toByte(), 'A'.code.toByte(), 'R'.code.toByte(), 'S'.code.toByte(), '-'.code.toByte(), '1'.code.toByte())), -60, 1L))
        // The listener does nothing, since only the GATT link is checked.
        val scanner = AdvertSettings(context, ScanResultSink(object : ScanResultSink.Listener {
            override fun onAircraftUpdated(aircraft: AircraftObject) {}
            override fun onAircraftDetected(aircraft: AircraftObject) {}
        }))
        this.scanner = scanner
        scanner.startScanning()
        ShadowLooper.idleMainLooper()
        val gatt: BluetoothGatt = scanner.gatt
        // Expands a 16-bit id into the Bluetooth base UUID, e.g. 0xFFF1 gives
        // 0000fff1-0000-1000-8000-00805f9b34fb; 0x2902 is the client configuration descriptor that
        // notification needs.
        fun uuid(u: Int) = UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", u))
        val service = BluetoothGattService(uuid(0xFFF1), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val data = BluetoothGattCharacteristic(uuid(0xFFF2), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        data.addDescriptor(BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE))
        val settings = BluetoothGattCharacteristic(uuid(0xFFF3),
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
        settings.value = byteArrayOf(0, 0)
        service.addCharacteristic(data)
        service.addCharacteristic(settings)
        // The service is made discoverable before the connect callback fires, and the looper idled
        // after it so the scanner handles the connection.
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        ShadowLooper.idleMainLooper()

        val root = screen("scanner")
        click(node(root(), "REQUEST STATUS"))
        // REQUEST STATUS must write CMD_FLAG_CLEAR as the first byte on the link, and the screen
        // must confirm it.
        assertEquals(AdvertSettings.CMD_FLAG_CLEAR, shadowOf(gatt).latestWrittenBytes[0])
        assertTrue(texts(root()).any { it.second == "Status request sent" })
    }

    private fun type(root: () -> SemanticsNode, label: String, value: String) {
        var field: SemanticsNode? = node(root(), label)
        while (field!!.config.getOrNull(SemanticsActions.SetText) == null) field = field.parent
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun channelKeyGeneratedSavedSharedAndReadBack() {
        val root = screen("scanner")
        click(node(root(), "GENERATE"))
        // Exactly one line must carry the share prefix after GENERATE; SAVE must store a config
        // whose share string is that line.
        val share = texts(root()).map { it.second }.single { it.startsWith("DARSCH:DARS:") }
        click(node(root(), "SAVE"))
        assertEquals(share, ChannelConfig.load(context).toShareString())
        // Emptying the key removes any share line, so its return after READ SHARED comes from the
        // pasted string.
        type(root, "Key (32 hex digits)", "")
        assertFalse(texts(root()).any { it.second.startsWith("DARSCH:") })
        type(root, "Paste a shared channel (DARSCH:…)", share)
        click(node(root(), "READ SHARED"))
        assertTrue(texts(root()).any { it.second == share })
    }

    @Test
    fun injectTestDronesPutsThemAtTheMapCentre() {
        talvator.stubs.AndroidKeyStoreStandIn.install()
        // The WebSocket below connects on port + 1, the port after the one saved as dji_port.
        val port = DjiPilotBridgeTest.freePorts()
        PluginPrefs.getPrefs(context).edit().putBoolean("dji_enabled", true).putBoolean("dji_same_device", true)
            .putString("dji_port", port.toString()).commit()
        val store = DarsSettingsStore.getInstance()
        store.start(context)
        try {
            val messages = java.util.concurrent.LinkedBlockingQueue<String>()
            // Read after store.start; the socket sends it as the x-auth-token query parameter.
            val secret = PluginPrefs.getPrefs(context).getString("dji_secret", "")
            java.net.http.HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(
                java.net.URI.create("ws://127.0.0.1:${port + 1}/?x-auth-token=$secret"), object : java.net.http.WebSocket.Listener {
                    override fun onText(ws: java.net.http.WebSocket, text: CharSequence, last: Boolean): java.util.concurrent.CompletionStage<*>? {
                        // request(1) asks for the next message; without it the listener would get
                        // no more after the first.
                        messages.add(text.toString()); ws.request(1); return null
                    }
                }).join()
            map.mapController.panTo(com.galdetix.coremap.maps.coords.GeoPoint(47.0, 8.0), false)
            click(node(screen("enterprise")(), "INJECT TEST DRONES AT MAP CENTRE"))
            var osd = ""
            // Loops over device_osd messages until one names DRONE-TEST, skipping other drones.
            while (!osd.contains("\"sn\":\"DRONE-TEST\"")) osd = DjiPilotBridgeTest.awaitMessage(messages, "device_osd")
            // The expected drone sits 0.005° north of the 47.0, 8.0 centre: latitude 47.005,
            // longitude unchanged, seven decimals.
            assertTrue(osd, osd.contains("\"latitude\":47.0050000,\"longitude\":8.0000000"))
        } finally {
            // Stopped in finally so the store stops even when an assertion fails.
            store.stop()
        }
    }

    @Test
    fun mapFilterSwitchesOffWhatTheFeedReads() {
        val root = screen("enterprise")
        val keys = mapOf("Show pilots" to PluginPrefs.KEY_DJI_SHOW_PILOTS, "Show team members" to PluginPrefs.KEY_DJI_SHOW_TEAM,
            "Show air traffic" to PluginPrefs.KEY_DJI_SHOW_AIR, "Show map elements" to PluginPrefs.KEY_DJI_MAP_ELEMENTS)
        for ((label, key) in keys) {
            // Each switch reads true with a default of true before its click and false after it.
            assertTrue(PluginPrefs.getBooleanPref(context, key, true))
            click(node(root(), label))
            assertFalse(label, PluginPrefs.getBooleanPref(context, key, true))
        }
    }

    @Test
    fun appCredentialsClearTheStartErrorAfterTheRestart() {
        talvator.stubs.AndroidKeyStoreStandIn.install()
        PluginPrefs.getPrefs(context).edit().putBoolean("dji_enabled", true).putBoolean("dji_same_device", true)
            .putString("dji_port", DjiPilotBridgeTest.freePorts().toString()).commit()
        val store = DarsSettingsStore.getInstance()
        store.start(context)
        try {
            val root = screen("enterprise")
            assertTrue(texts(root()).any { it.second == "DJI App ID / Key / Licence not set" })
            // Each value is saved with its own button, e.g. App ID with SAVE · APP ID; after all
            // three the store must run with no Start error line and the licence stored.
            for ((label, value) in listOf("App ID" to "my-app", "App Key" to "my-key", "App Licence" to "my-licence")) {
                type(root, label, value)
                click(node(root(), "SAVE · " + label.uppercase()))
            }
            assertTrue(store.isRunning)
            assertFalse(texts(root()).any { it.second == "Start error" })
            assertEquals("my-licence", PluginPrefs.getPrefs(context).getString(PluginPrefs.KEY_DJI_APP_LICENSE, ""))
        } finally {
            store.stop()
        }
    }
}
