/*
 * The panel as the host runs it: the map component starts with two drones advertising Remote ID
 * over BLE (their serials known to the loopback FAA stand-in), SHOW_PLUGIN opens the panel, and
 * the list, the drone detail, the quick actions and the history are driven through the Compose
 * semantics tree.
 * The other ways into the panel (the map menu's Details, the Tools preference, the HUD, the DARS and
 * MAP chips, the new-drone notification's tap) and the Bluetooth-on restart of the BLE scan go
 * through the same started component.
 */
package talvator.dars

import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.wifi.aware.WifiAwareManager
import android.os.Binder
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsNode
import com.galdetix.android.droneid.DroneIDDropDownReceiver
import com.galdetix.android.droneid.DroneIDMapComponent
import com.galdetix.android.ipc.AtakBroadcast
import com.galdetix.android.maps.MapView
import com.galdetix.android.widgets.ae
import com.galdetix.android.widgets.q
import com.galdetix.android.widgets.s
import com.galdetix.android.widgets.y
import com.galdetix.coremap.maps.coords.GeoPoint
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiAwareManager
import talvator.dars.ComposeTestSupport.click
import talvator.dars.ComposeTestSupport.find
import talvator.dars.ComposeTestSupport.texts
import talvator.stubs.FaaRegistryStub

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1600dp-h1200dp-land")
class DronePanelTest {

    private lateinit var activity: ComponentActivity
    private lateinit var mapView: MapView
    private lateinit var component: DroneIDMapComponent
    private lateinit var faa: FaaRegistryStub

    private fun advertisement(address: String, serial: String, lat: Double, lon: Double): ScanResult {
        // The system message puts the operator 0.001° east of the drone, which the detail shows as
        // OP LONGITUDE 8.0010000.
        val body = RidTestMessages.prefix(byteArrayOf(0x0D, 7), RidTestMessages.pack(
            RidTestMessages.basicId(serial), RidTestMessages.location(lat, lon),
            RidTestMessages.system(lat, lon + 0.001)))
        // One AD structure of 16-bit service data 0xFFFA (ASTM Remote ID).
        val ad = byteArrayOf((3 + body.size).toByte(), 0x16, 0xFA.toByte(), 0xFF.toByte()) + body
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        // Each result has RSSI -60 and a fixed timestamp of 1,000,000 ns.
        return ScanResult(device, ScanRecord.parseFromBytes(ad), -60, 1_000_000L)
    }

    @Before
    fun setUp() {
        // Each serial maps to a record whose manufacturer and model the list joins into a card
        // title, such as "Acme Hawk".
        faa = FaaRegistryStub(mapOf(
            "1XYZ0007" to FaaRegistryStub.Record("Acme", "Hawk", "1XYZ0007", "1XYZ0007", null, "DOC-7"),
            "1XYZ0008" to FaaRegistryStub.Record("Acme", "Kite", "1XYZ0008", "1XYZ0008", null, null)))
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        mapView = MapView(activity)
        // The registry URL is stored before the component's onCreate, so its lookups reach the
        // loopback registry.
        PluginPrefs.getPrefs(activity).edit().putString("faa_base_url", faa.baseUrl).commit()
        // Every permission the plug-in asks for is granted up front, so onCreate can start
        // scanning.
        shadowOf(activity.application).grantPermissions(*DronePermissions.getRequiredPermissions())
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        // Both advertisements are queued on the LE scanner before the component starts, so its
        // first scan delivers them.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(advertisement("AA:BB:CC:DD:EE:07", "1XYZ0007", 47.001, 8.0))
        shadowOf(adapter.bluetoothLeScanner).addScanResult(advertisement("AA:BB:CC:DD:EE:08", "1XYZ0008", 47.002, 8.0))
        // Wi-Fi Aware attaches as on a device that has it.
        val aware = activity.getSystemService(WifiAwareManager::class.java)
        shadowOf(aware).setWifiAwareSession(ShadowWifiAwareManager.newWifiAwareSession(aware, Binder(), 1))
        shadowOf(aware).setDiscoverySessionToSubscribe(ShadowWifiAwareManager.newSubscribeDiscoverySession(aware, 1, 2))
        // The self marker sits 0.001° and 0.002° of latitude south of the two drones, about 111 m
        // and 222 m, which is what the list shows.
        mapView.selfMarker.setPoint(GeoPoint(47.0, 8.0))
        component = DroneIDMapComponent()
        component.onCreate(activity, Intent(), mapView)
        // Work that onCreate posted to the main looper runs here, before any test begins.
        ShadowLooper.idleMainLooper()
    }

    @After
    fun tearDown() {
        // The component is destroyed before the registry stops, and pending Compose work settles
        // in between.
        component.onDestroy(activity, mapView)
        ComposeTestSupport.settle()
        faa.stop()
        // The host keeps the newest map view in a static; later tests must not reach this one.
        MapView::class.java.getDeclaredField("mapView").apply { isAccessible = true }.set(null, null)
    }

    /** Opens the panel through the broadcast the toolbar tool sends; returns its root reader. */
    private fun openPanel(): () -> SemanticsNode {
        // The panel's Compose view exists only after the broadcast is handled on the main looper.
        AtakBroadcast.getInstance().sendBroadcast(Intent(DroneIDDropDownReceiver.ACTION_SHOW_PLUGIN))
        ShadowLooper.idleMainLooper()
        val view = ComposeTestSupport.findComposeView(activity.window.decorView)
        assertNotNull("no panel shown", view)
        // The returned reader takes a fresh semantics root on each call, because every click
        // rebuilds the tree.
        return { ComposeTestSupport.root(view!!) }
    }

    /**
     * texts yields pairs, and only their second element, the shown text, is kept.
     */
    private fun shown(root: SemanticsNode) = texts(root).map { it.second }

    @Test
    fun listShowsBothDronesAndACardOpensItsDetail() {
        val root = openPanel()
        // The FAA answers arrive from the loopback registry on a worker thread.
        for (i in 0 until 200) {
            if (shown(root()).containsAll(listOf("Acme Hawk", "Acme Kite"))) break
            Thread.sleep(20)
        }
        val list = shown(root())
        assertTrue(list.toString(), list.containsAll(listOf("Acme Hawk", "Acme Kite", "111 m", "222 m")))

        click(find(root(), "Acme Hawk")!!)
        val detail = texts(root()).map { it.second }
        // Detail rows show a label followed by its value, so each value is read at the label's
        // index plus one. Latitude shows seven decimals: 47.001 becomes 47.0010000.
        for (pair in listOf("UAS ID" to "1XYZ0007", "LATITUDE" to "47.0010000", "OP LONGITUDE" to "8.0010000",
                "MANUFACTURER" to "Acme", "MODEL" to "Hawk")) {
            val at = detail.indexOf(pair.first)
            assertTrue("$pair in $detail", at >= 0 && detail[at + 1] == pair.second)
        }

        click(find(root(), "Back")!!)
        assertTrue(shown(root()).containsAll(listOf("Acme Hawk", "Acme Kite")))
    }

    @Test
    fun imperialUnitsChosenInSettingsShowInTheList() {
        val root = openPanel()
        // The unit choice persists across calls, so the second call with METRIC restores the
        // metric list.
        fun unitsThenList(choice: String): List<String> {
            click(find(root(), "Settings")!!)
            click(find(root(), choice)!!)
            click(find(root(), "←")!!)
            return shown(root())
        }
        val imperial = unitsThenList("IMPERIAL")
        // About 111.2 m is about 364.8 ft, shown as 365; the 222 m drone gives 730.
        assertTrue(imperial.toString(), imperial.containsAll(listOf("365 ft", "730 ft")) && !imperial.contains("111 m"))
        assertTrue(unitsThenList("METRIC").containsAll(listOf("111 m", "222 m")))
    }

    @Test
    fun zoneAtMyPositionAddsAZone() {
        val root = openPanel()
        click(find(root(), "Quick actions")!!)
        click(find(root(), "ZONE AT MY POSITION")!!)
        assertEquals(1, ZoneManager.getInstance().zoneCount)
        assertEquals("Zone added at your position", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun stopScanningStopsTheScannersAndTheHudSaysOff() {
        // setUp's onCreate left scanning on before the panel opens.
        assertTrue(DroneIDMapComponent.isScanning())
        val root = openPanel()
        click(find(root(), "Quick actions")!!)
        click(find(root(), "STOP SCANNING (SAVE BATTERY)")!!)
        assertFalse(DroneIDMapComponent.isScanning())
        // Stopping removes every LE scan callback the component had registered.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks.isEmpty())
        assertTrue(hudText(), hudText().contains("OFF"))
        assertTrue(shown(root()).any { it.startsWith("SCANNING OFF") })
    }

    @Test
    fun bluetoothBackOnRestartsTheBleScan() {
        val le = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
        // Bluetooth going off ends the scans the radio held.
        shadowOf(le).scanCallbacks.toList().forEach { le.stopScan(it) }
        activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        ShadowLooper.idleMainLooper()
        assertFalse(shadowOf(le).scanCallbacks.isEmpty())
    }

    /** The HUD label's text (the host's widget keeps it in a field that only it reads). */
    private fun hudText(): String {
        val group = (mapView.b("rootLayoutWidget") as y).g(5)
        // The children list is private to q. single() fails unless exactly one ae is among them.
        val children = q::class.java.getDeclaredField("children").apply { isAccessible = true }.get(group) as List<*>
        val label = children.filterIsInstance<ae>().single()
        return ae::class.java.getDeclaredField("text").apply { isAccessible = true }.get(label) as String
    }

    /** The panel's root reader, once something has opened it. */
    private fun panel(): () -> SemanticsNode {
        // Idling first lets a panel opened by another path appear; the !! fails the test if none
        // did.
        ShadowLooper.idleMainLooper()
        val view = ComposeTestSupport.findComposeView(activity.window.decorView)!!
        return { ComposeTestSupport.root(view) }
    }

    @Test
    fun menuDetailsOpensThePanelOnThatDrone() {
        // The uid follows the "drone-" plus decimal MAC pattern. Here the MAC is the second
        // advertisement's device address digits read as a hexadecimal long.
        val marker = mapView.a("drone-" + 0xAABBCCDDEE08L)
        // Item 0 is Details, so the panel opens straight on this drone's detail.
        DroneMenuFactory(activity).a(marker)!!.items[0].onTap(marker)
        val detail = shown(panel()())
        assertEquals("1XYZ0008", detail[detail.indexOf("UAS ID") + 1])
    }

    @Test
    fun anIgnoredSessionStaysOffTheHistory() {
        val dars = java.io.File(android.os.Environment.getExternalStorageDirectory(), "atak/dars")
        // The logger writes into a side folder, and the file is then renamed into the history
        // folder. The chosen name carries the session time the history shows.
        fun logAs(name: String) = DroneIdCsvLogger(java.io.File(dars, "other")).run {
            logDroneRecord(TestDrones.aircraft(9L, "SN-OLD-9", 47.1, 8.1, 0.0, 0.0))
            stopWriter()
            assertTrue(sessionFile.renameTo(java.io.File(dars, name)))
        }
        logAs("DARS_2026_01_01_10_00_00.csv")
        val root = openPanel()
        /** Opens the history and waits until it lists the session of that time next to the plug-in's own. */
        fun history(awaited: String): List<String> {
            click(find(root(), "History")!!)
            for (i in 0 until 50) {
                // Two "tap to view →" entries are expected: the renamed log and the session the
                // running component writes itself. Each try also advances the main looper 200 ms.
                if (shown(root()).contains(awaited) && shown(root()).count { it == "tap to view →" } == 2) break
                Thread.sleep(20)
                ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS)
            }
            return shown(root())
        }
        val before = history("Jan 1, 2026  10:00")
        assertTrue(before.toString(), before.count { it == "tap to view →" } == 2)
        click(find(root(), "Jan 1, 2026  10:00")!!)
        click(find(root(), "✕  IGNORE THIS SESSION")!!)
        val after = shown(root())
        // After ignoring, the view returns to the history list with one session left.
        assertTrue(after.toString(), after.contains("DETECTION HISTORY") && after.count { it == "tap to view →" } == 1)
        assertFalse(after.contains("Jan 1, 2026  10:00"))
        click(find(root(), "←")!!)
        // A newer log shows that the history was read again; the ignored one stays off it.
        logAs("DARS_2026_01_02_10_00_00.csv")
        val reopened = history("Jan 2, 2026  10:00")
        assertTrue(reopened.toString(), reopened.contains("Jan 2, 2026  10:00") && !reopened.contains("Jan 1, 2026  10:00"))
        // Ignoring hides the session but leaves its file in place.
        assertTrue(java.io.File(dars, "DARS_2026_01_01_10_00_00.csv").exists())
    }

    @Test
    fun newDroneNotificationTapOpensThePanel() {
        // The looper is advanced 3 s so the delayed alert has been posted.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS) // the alert waits 2 s
        val posted = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications
        posted.first { shadowOf(it).contentTitle == "New Drone Detected" }.contentIntent.send()
        // "2 DETECTED" counts the two advertised drones.
        assertTrue(shown(panel()()).contains("2 DETECTED"))
    }

    @Test
    fun toolsPreferenceOpensThePanelOnSettings() {
        val host = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        // The fragment is built with the component's activity but hosted in a separate plain
        // Activity.
        val fragment = DarsPreferenceFragment(activity)
        host.fragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val list = fragment.view!!.findViewById<android.widget.ListView>(android.R.id.list)!!
        list.performItemClick(null, 0, 0)
        // Tapping the first row finishes the hosting activity, and the panel then shows on the
        // settings page.
        assertTrue(host.isFinishing)
        assertTrue(shown(panel()()).contains("DARS SCANNER →"))
    }

    @Test
    fun hudTapOpensThePanelAndLongPressStopsScanning() {
        // The same private children list that hudText reads gives the HUD label. Its private
        // listener lists on s must each hold exactly one entry.
        val label = (q::class.java.getDeclaredField("children").apply { isAccessible = true }
            .get((mapView.b("rootLayoutWidget") as y).g(5)) as List<*>).filterIsInstance<ae>().single()
        fun listeners(name: String) = s::class.java.getDeclaredField(name).apply { isAccessible = true }.get(label) as List<*>
        (listeners("clickListeners").single() as s.b).onMapWidgetClick(label, null)
        assertTrue(shown(panel()()).contains("2 DETECTED"))
        (listeners("longPressListeners").single() as s.c).a(label)
        assertFalse(DroneIDMapComponent.isScanning())
    }

    @Test
    fun missionPackageAndIconPackSaveTheFilesTheyName() {
        val root = openPanel()
        val export = java.io.File(android.os.Environment.getExternalStorageDirectory(), "atak/export")
        click(find(root(), "Quick actions")!!)
        click(find(root(), "MISSION PACKAGE")!!)
        // The toast names the saved file after a fixed prefix; that file name is then opened under
        // atak/export.
        val saved = ShadowToast.getTextOfLatestToast().removePrefix("Mission package saved: ")
        // The package must be a readable zip with at least one .kml entry.
        assertTrue(saved, java.util.zip.ZipFile(java.io.File(export, saved)).use { zip -> zip.entries().toList().any { it.name.endsWith(".kml") } })
        click(find(root(), "Quick actions")!!)
        click(find(root(), "ICON PACK")!!)
        assertEquals("Icon pack sent to the team", ShadowToast.getTextOfLatestToast())
        assertTrue(java.io.File(export, "DARS-Drone-Icons-package.zip").exists())
    }

    @Test
    fun darsAndMapChipsOpenTheirSettingsPages() {
        val usb = UsbDevice.Builder("/dev/bus/usb/001/003", 0x303A, 0x1001, 2, 0, 0, "Espressif", "DARS", "1.0",
            arrayOf<UsbConfiguration>(), null, false, false, false, false, false).build(IUsbSerialReader.Default())
        // A USB device is registered and an attach broadcast sent before the panel opens, so the
        // DARS chip can show a USB link.
        shadowOf(activity.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(usb, true)
        activity.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        // This preference is stored before the panel opens.
        PluginPrefs.getPrefs(activity).edit().putBoolean(PluginPrefs.KEY_DJI_ENABLED, true).commit()
        val root = openPanel()
        // The main looper is advanced 1.6 s before the chips' texts are matched.
        ShadowLooper.idleMainLooper(1600, java.util.concurrent.TimeUnit.MILLISECONDS)
        click(find(root(), "DARS · USB")!!)
        assertTrue(shown(root()).contains("SCANNER LINK"))
        click(find(root(), "←")!!) // back from a page a chip opened leads to the live list
        click(find(root(), "MAP · STOPPED")!!)
        // The MAP chip opens the map output settings page.
        assertTrue(shown(root()).contains("ENTERPRISE MAP OUTPUT"))
    }
}
