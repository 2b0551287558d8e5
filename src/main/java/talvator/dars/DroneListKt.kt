/*
 * Draws a Compose screen with a status header, optional status chips, a toggleable quick-actions
 * panel, and a list of detected aircraft. DroneList polls scanner state and two status strings
 * every 1.5 s inside a LaunchedEffect and stores them in remembered state. On each recomposition
 * it derives the header text, the colours and which chips to show from that state. The list area
 * shows either an empty-state message or a LazyColumn filled by buildDroneItems, which forwards
 * each row's macAddressValue to the caller's callbacks. Quick actions report their results as
 * short toasts through showMessage.
 */
package talvator.dars

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdetix.android.droneid.DroneIDMapComponent
import com.galdetix.coremap.maps.coords.GeoPoint
import kotlinx.coroutines.delay
import talvator.dars.ThemeColors.gold
import talvator.dars.ThemeColors.outline
import talvator.dars.ThemeColors.valueText
import talvator.dars.ThemeColors.primaryGreen
import talvator.dars.ThemeColors.mutedText
import talvator.dars.ThemeColors.panelBackground

/**
 * Stateless toward the caller: drones and point come in, and every interaction goes out through
 * callbacks that default to no-ops. onPage receives "scanner" or "enterprise" depending on which
 * chip is tapped, and onDroneClick and onCenterClick receive the tapped row's macAddressValue.
 */
@Composable
fun DroneList(
    drones: List<AircraftSnapshot>,
    point: GeoPoint?,
    onDroneClick: (Long) -> Unit = {},
    onHistoryClick: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    onCenterClick: (Long) -> Unit = {},
    onPage: (String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Captured once so that getLinkStatus, setScanningEnabled and the toasts all use the
    // composition's context.
    val context = LocalContext.current
    // Only the header button flips this flag, and every quick action sets it back to false after
    // it runs.
    val quickActionsOpen = remember { mutableStateOf(false) }
    // This starts as "not connected", which fails the startsWith("connected") test below, so no
    // scanner chip appears before the first poll.
    val connectionText = remember { mutableStateOf("not connected") }
    // This starts as "off", which equals the mapOff test exactly, so the map chip also stays
    // hidden until polling reports something else.
    val mapText = remember { mutableStateOf("off") }
    // Seeded from isScanning so the header is correct on the first frame instead of waiting up to
    // 1.5 s for the poll.
    val scanningActive = remember { mutableStateOf(DroneIDMapComponent.isScanning()) }

    // Poll scanner, relay and map-link status
    LaunchedEffect(Unit) {
        // Keyed on Unit, the effect starts once and is not restarted by recomposition; the loop
        // ends only when the effect leaves composition and the coroutine is cancelled.
        while (true) {
            scanningActive.value = DroneIDMapComponent.isScanning()
            connectionText.value = connectionStatusText()
            mapText.value = getLinkStatus(context)
            // The suspension point where cancellation takes effect, and what sets the 1.5 s
            // polling period.
            delay(1500L)
        }
    }

    Column(modifier.fillMaxSize().background(panelBackground)) {
        val typography = MaterialTheme.typography
        // The scanning-off case is checked first, so a stopped scanner with drones still listed
        // reads, for example, "SCANNING OFF · 3 SHOWN". When scanning is on, it reads
        // "SCANNING..." with no drones or "3 DETECTED" with three.
        val statusText = if (!scanningActive.value) {
            "SCANNING OFF" + if (drones.isEmpty()) "" else " · ${drones.size} SHOWN"
        } else if (drones.isEmpty()) {
            "SCANNING..."
        } else {
            "${drones.size} DETECTED"
        }
        // Follows the same three cases as statusText: gold when off, mutedText while scanning with
        // nothing found, primaryGreen once drones are present.
        val statusColor = if (!scanningActive.value) {
            gold
        } else if (drones.isEmpty()) {
            mutedText
        } else {
            primaryGreen
        }

        Column(
            Modifier
                .fillMaxWidth()
                .background(panelBackground)
                .padding(horizontal = 16.dp, vertical = 14.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the title column all remaining width, which keeps the icon row
                // pinned to the right edge.
                Column(Modifier.weight(1f)) {
                    Text(
                        text = "DRONE AWARENESS RELAY SYSTEM",
                        color = primaryGreen,
                        fontWeight = FontWeight.Bold,
                        style = typography.labelSmall,
                        letterSpacing = HeaderLetterSpacing,
                    )
                    Text(
                        text = statusText,
                        modifier = Modifier.padding(top = 4.dp),
                        color = statusColor,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        style = typography.labelSmall,
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Unlike History and Settings, this button only toggles local state and never
                    // calls back to the caller.
                    DarsIconButton("Quick actions", { quickActionsOpen.value = !quickActionsOpen.value }) { color, strokeWidth ->
                        drawQuickActionIcon(color, strokeWidth)
                    }
                    DarsIconButton("History", onHistoryClick) { color, strokeWidth ->
                        drawHistoryIcon(color, strokeWidth)
                    }
                    DarsIconButton("Settings", onSettingsClick) { color, strokeWidth ->
                        drawSettingsIcon(color, strokeWidth)
                    }
                }
            }

            // The connection test is prefix-based while the map test is exact equality; the chip
            // row is composed only when at least one chip will appear in it.
            val connected = connectionText.value.startsWith("connected")
            val mapOff = mapText.value == "off"
            if (connected || !mapOff) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    if (connected) {
                        // For example, "connected · BLE · ABC" becomes "DARS · ABC". replace
                        // removes every occurrence of "BLE · ", not just the first.
                        val scannerLabel = "DARS · " + connectionText.value
                            .removePrefix("connected · ")
                            .replace("BLE · ", "")
                        // Any "LOW" anywhere in the connection string turns the scanner chip gold.
                        val scannerGood = !connectionText.value.contains("LOW")
                        StatusChip(
                            label = scannerLabel,
                            connected = scannerGood,
                            onClick = { onPage("scanner") },
                        )
                    }
                    if (!mapOff) {
                        // Order decides the label: "live" is matched anywhere first, so a string
                        // starting with "RC connected" that also contains "live" shows LIVE. Any
                        // text matching none of the cases falls through to STOPPED.
                        val mapLabel = "MAP · " + when {
                            mapText.value.contains("live") -> "LIVE"
                            mapText.value.startsWith("RC connected") -> "RC"
                            mapText.value.startsWith("waiting") -> "WAITING"
                            else -> "STOPPED"
                        }
                        // Green depends only on the "RC connected" prefix, so a LIVE label is gold
                        // unless the text also starts with that prefix.
                        StatusChip(
                            label = mapLabel,
                            connected = mapText.value.startsWith("RC connected"),
                            onClick = { onPage("enterprise") },
                        )
                    }
                }
            }

            if (quickActionsOpen.value) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The label describes the action that the next tap performs, which is the
                    // opposite of the current state.
                    val scanLabel = if (scanningActive.value) "STOP SCANNING (SAVE BATTERY)" else "START SCANNING"

                    QuickActionButton(scanLabel, Modifier.fillMaxWidth()) {
                        // Requests the opposite of the current state, then re-reads isScanning
                        // rather than assuming the request took effect. The label and toast
                        // therefore reflect what the component actually reports.
                        DroneIDMapComponent.setScanningEnabled(context, !scanningActive.value)
                        scanningActive.value = DroneIDMapComponent.isScanning()
                        val message = if (scanningActive.value) {
                            "Scanning ON"
                        } else {
                            "Scanning OFF — Bluetooth and Wi-Fi scanning stopped"
                        }
                        showMessage(context, message)
                        quickActionsOpen.value = false
                    }

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Both zone buttons share the row equally through weight(1f), and each
                        // toasts whatever text its zone function returns.
                        QuickActionButton("ZONE AT MY POSITION", Modifier.weight(1f)) {
                            showMessage(context, addZoneAtPosition())
                            quickActionsOpen.value = false
                        }
                        QuickActionButton("ZONE AT MAP CENTRE", Modifier.weight(1f)) {
                            showMessage(context, addZoneAtMapCentre())
                            quickActionsOpen.value = false
                        }
                    }

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // These buttons only display the status text returned by the export
                        // functions; nothing else in this screen changes.
                        QuickActionButton("MISSION PACKAGE", Modifier.weight(1f)) {
                            showMessage(context, getMissionExportStatus(drones))
                            quickActionsOpen.value = false
                        }
                        QuickActionButton("ICON PACK", Modifier.weight(1f)) {
                            showMessage(context, iconPackExportStatus())
                            quickActionsOpen.value = false
                        }
                    }
                }
            }
        }

        // A 1 dp outline-coloured rule separating the header from the list area.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(outline),
        )

        // This branch depends only on the list being empty, not on whether scanning is active.
        if (drones.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(panelBackground),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = "No drones detected",
                        color = valueText,
                        style = typography.titleMedium,
                    )
                    Text(
                        text = "Scanning for Remote ID broadcasts...",
                        color = mutedText,
                        style = typography.bodySmall,
                    )
                }
            }
        } else {
            // The 12 dp content padding keeps the first and last cards off the edges while still
            // letting them scroll.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(panelBackground),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The lambda's receiver scope is passed explicitly so that item building can live
                // outside the composable.
                buildDroneItems(drones, point, onDroneClick, onCenterClick, this)
            }
        }
    }
}

/**
 * Keys each row by macAddressValue so Compose keeps per-item state when the list reorders.
 * LazyColumn requires keys to be unique, so each snapshot in drones needs a distinct
 * macAddressValue.
 */
private fun buildDroneItems(
    drones: List<AircraftSnapshot>,
    point: GeoPoint?,
    onDroneClick: (Long) -> Unit,
    onCenterClick: (Long) -> Unit,
    scope: LazyListScope,
) {
    // Each lambda captures its own row's drone, so a tap always reports that row's address even
    // after the list changes.
    scope.items(drones, key = { it.macAddressValue }) { drone ->
        DroneItemCard(
            drone,
            point,
            { onDroneClick(drone.macAddressValue) },
            { onCenterClick(drone.macAddressValue) },
        )
    }
}

/**
 * Wide tracking applied only to the header title text.
 */
private val HeaderLetterSpacing = 1.5.sp

/**
 * The modifier order matters: clip comes before background, so the fill follows the 8 dp corners.
 * border reuses the same shape, and clickable comes before padding, so the padded area is also
 * tappable.
 */
@Composable
private fun QuickActionButton(
    label: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .border(1.dp, primaryGreen, RoundedCornerShape(8.dp))
            .background(Color(0x1F00FF41))
            .clickable(onClick = onClick)
            .padding(horizontal = 0.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        // maxLines = 1 keeps long labels such as the stop-scanning text from wrapping and changing
        // the button height.
        Text(
            text = label,
            color = primaryGreen,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Shows a short toast; every caller here runs it from a click handler.
 */
private fun showMessage(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/**
 * tone colours the dot, the label and the border together. The 50-percent corner shape rounds the
 * ends into a pill, and the label is uppercased regardless of how the caller cased it.
 */
@Composable
private fun StatusChip(label: String, connected: Boolean, onClick: () -> Unit) {
    val tone = if (connected) primaryGreen else gold
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(percent = 50))
            .border(1.dp, tone, RoundedCornerShape(percent = 50))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "● ",
            color = tone,
            style = MaterialTheme.typography.labelSmall,
        )
        Text(
            text = label.uppercase(),
            color = tone,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
