/*
 * The status texts the live list polls and the quick actions it offers, each returning the text the
 * list shows (a chip or a toast). The scanner text comes from the DARS scanner links (the BLE GATT
 * link first, then USB), the map-link text from the DJI bridge's settings and server state. The
 * zone actions go through ZoneManager, the mission package writes the live drones' KML for
 * MissionPackageExporter to pack, and the icon pack goes out through DroneIconset.
 */
package talvator.dars

import android.content.Context
import android.os.Environment
import java.io.File

/**
 * "connected · BLE · <device>" while the GATT link is up (with " · LOW SIGNAL" at the weakest
 * signal level), "connected · USB" while the USB scanner is connected, else "not connected".
 */
fun connectionStatusText(): String {
    val gatt = AdvertSettings.getInstance()
    if (gatt != null && gatt.isLinkUp) {
        val name = gatt.deviceName ?: "DARS"
        val low = if (gatt.signalLevel == 1) " · LOW SIGNAL" else ""
        return "connected · BLE · $name$low"
    }
    if (UsbDarsScanner.isConnected()) return "connected · USB"
    return "not connected"
}

/**
 * The DJI map link: "off" when the bridge is disabled, "stopped" (with the start error) when it is
 * enabled but not running, "waiting for RC" until a gateway is online, then "RC connected", with
 * " · live" when a live-stream target is set.
 */
fun getLinkStatus(ctx: Context): String {
    if (!DarsSettingsStore.isEnabled(ctx)) return "off"
    val store = DarsSettingsStore.getInstance()
    if (!store.isRunning()) {
        return store.startError?.let { "stopped: $it" } ?: "stopped"
    }
    val live = if (store.hasLiveTarget()) " · live" else ""
    if (!store.isGatewayOnline(null)) return "waiting for RC$live"
    return "RC connected$live"
}

/** Adds a CUAS zone around the device's own position. */
fun addZoneAtPosition(): String {
    val zones = ZoneManager.getInstance() ?: return "Zones are not available"
    return if (zones.addZoneAtSelf()) "Zone added at your position" else "Own position unknown: no zone added"
}

/** Adds a CUAS zone around the map centre. */
fun addZoneAtMapCentre(): String {
    val zones = ZoneManager.getInstance() ?: return "Zones are not available"
    zones.addZoneAtCenter()
    return "Zone added at map centre"
}

/**
 * Writes the live drones' KML into the export folder, then builds the mission package, which
 * packs the map's drone items and the newest remoteid_*.kml.
 */
fun getMissionExportStatus(drones: List<AircraftSnapshot>): String {
    try {
        KmlExporter.writeDronesKml(drones, File(Environment.getExternalStorageDirectory(), "atak/export"))
    } catch (e: Exception) {
        return "KML export failed: ${e.message}"
    }
    val path = MissionPackageExporter.exportMissionPackage() ?: return "Mission package export failed"
    return "Mission package saved: ${File(path).name}"
}

/** Packs the drone icon set and sends it to the team. */
fun iconPackExportStatus(): String =
    if (DroneIconset.sendIconset()) "Icon pack sent to the team" else "Icon pack export failed"
