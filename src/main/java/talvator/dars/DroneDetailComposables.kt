/*
 * Builds the Compose detail screen for one tracked drone from an AircraftSnapshot, along with the
 * small pieces that screen is made from. droneDetailView lays out a top bar and a scrolling column
 * of detailSection cards, one for each kind of data the snapshot carries. It skips any card whose
 * data is null, blank or has a zero position. Each card fills itself with detailRow label/value
 * pairs, and the helpers here turn RSSI, timestamps, distances and AGL results into display
 * strings. The team label and classification cards hold their own Compose state, keyed to the
 * drone's identity string, and write changes through LabelCotSync and AffiliationResolver only
 * when the user taps a button or chip.
 */
package talvator.dars

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdetix.coremap.maps.coords.GeoCalculations
import com.galdetix.coremap.maps.coords.GeoPoint
import java.util.Locale
import java.util.concurrent.TimeUnit

// DRONE DETAIL COMPOSABLES
// ═══════════════════════════════════════════════════════════════════════
//
// Small reusable UI pieces used by droneDetailView.

/**
 * One affiliation choice button. Filled with [color] when selected,
 * outlined in [color] otherwise.
 */
@Composable
private fun RowScope.affChip(
        label: String,
        selected: Boolean,
        color: Color,
        onClick: () -> Unit
) {
    // Every chip in the caller's Row gets an equal weight, so the chips split the width evenly
    // whatever the length of their labels.
    val modifier = Modifier.weight(1.0f)
    // This padding is much tighter than the Material default, which leaves more room for the label
    // inside a shared-width chip.
    val contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp)
    // A selected chip is filled with the affiliation colour. An unselected chip keeps the panel's
    // card fill and uses the affiliation colour for its text, so the colour marks the choice in
    // both states.
    val colors =
            if (selected) ButtonDefaults.buttonColors(
                    containerColor = color,
                    contentColor = ThemeColors.panelBackground
            )
            else ButtonDefaults.buttonColors(
                    containerColor = ThemeColors.cardBackground,
                    contentColor = color
            )
    // The outline appears only when the chip is unselected; a filled chip already carries the
    // colour in its fill.
    val border = if (selected) null else BorderStroke(1.dp, color)
    Button(
            onClick = onClick,
            modifier = modifier,
            shape = RoundedCornerShape(6.dp),
            colors = colors,
            border = border,
            contentPadding = contentPadding,
            content = { Text(
                    text = label,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = DetailLetterSpacing,
                    style = MaterialTheme.typography.labelSmall
            ) }
    )
}

/**
 * Editor for a drone's team label and colour, keyed to the drone's serial.
 * The saved label is restored when the editor is shown again.
 */
@Composable
private fun teamLabelEditor(serial: String) {
    // The context is kept for the two toasts below, which pass it through
    // PluginPrefs.resolveMapContext.
    val ctx = LocalContext.current
    // The lookup runs once per serial. remember(serial) reruns it only when the editor is shown
    // for a different drone, and persisted is null when nothing was saved.
    val persisted = remember(serial) {
        CallsignFormatter.loadTeamLabel(serial)
    }
    // Both editable values are also keyed to serial. Switching drones therefore drops unsaved
    // edits and restarts from that drone's saved label, or from empty text and colour index 0 when
    // there is none.
    var text by remember(serial) { mutableStateOf(persisted?.text ?: "") }
    var colorIdx by remember(serial) { mutableStateOf(persisted?.colorIndex ?: 0) }

    // Saves the current text and colour index, then replaces the field with its sanitised form.
    // Because text is reassigned before the toast is built, the message reflects the sanitised
    // value: input that sanitises to empty with colour index 0 reports "Label cleared" instead of
    // "Label shared with the team".
    fun sendNow() {
        LabelCotSync.saveLabel(serial, text, colorIdx)
        // Show the label in its sanitised form.
        text = CallsignFormatter.sanitize(text)
        Toast.makeText(
                PluginPrefs.resolveMapContext(ctx),
                if (text.isEmpty() && colorIdx == 0) "Label cleared" else "Label shared with the team",
                Toast.LENGTH_SHORT
        ).show()
    }

    // Resets both local values first so the field and swatches update at once, then saves an empty
    // label with colour index 0. That is the same pair sendNow reports as cleared.
    fun clearNow() {
        text = ""
        colorIdx = 0
        LabelCotSync.saveLabel(serial, "", 0)
        Toast.makeText(
                PluginPrefs.resolveMapContext(ctx),
                "Label cleared",
                Toast.LENGTH_SHORT
        ).show()
    }

    // Input is capped at 24 characters on every change, so a longer paste is truncated rather than
    // rejected.
    OutlinedTextField(
            value = text,
            onValueChange = { text = it.take(24) },
            modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.bodyMedium,
            label = { Text(text = "Team label") },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = ThemeColors.white,
                    unfocusedTextColor = ThemeColors.white,
                    focusedContainerColor = ThemeColors.panelBackground,
                    unfocusedContainerColor = ThemeColors.panelBackground,
                    cursorColor = ThemeColors.gold,
                    focusedBorderColor = ThemeColors.gold,
                    unfocusedBorderColor = ThemeColors.outline,
                    focusedLabelColor = ThemeColors.gold,
                    unfocusedLabelColor = ThemeColors.mutedText
            )
    )
    Spacer(modifier =
            Modifier.height(8.dp))
    Text(
            text = "Colour",
            color = ThemeColors.mutedText,
            style = MaterialTheme.typography.labelSmall
    )
    Spacer(modifier =
            Modifier.height(4.dp))
    Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
    ) {
        // One swatch per label colour; a value of 0 means no colour.
        CallsignFormatter.COLORS.forEachIndexed { i, argb ->
            val selected = i == colorIdx
            // colorIdx stores the position in COLORS, not the ARGB value, so selection compares
            // the index i. An entry whose value is 0 is drawn as a card-coloured swatch rather than as
            // Color(0), which would be fully transparent.
            Box(
                    modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(if (argb == 0) ThemeColors.cardBackground else Color(argb))
                    .border(
                    if (selected) 3.dp else 1.dp,
                    if (selected) ThemeColors.white else ThemeColors.outline,
                    CircleShape
            )
                    .clickable { colorIdx = i },
                    contentAlignment = Alignment.Center
            ) {
                // Only the no-colour swatch carries a glyph; coloured swatches are told apart by
                // their fill alone.
                if (argb == 0) Text(
                        text = "–",
                        color = ThemeColors.mutedText,
                        style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
    Spacer(modifier =
            Modifier.height(8.dp))
    Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
    ) {
        // Share is the only path that saves typed text. Typing and tapping a swatch change local
        // state only, so leaving without sharing keeps the last saved label.
        Button(
                onClick = { sendNow() },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                        containerColor = ThemeColors.gold,
                        contentColor = ThemeColors.panelBackground
                ),
                content = { Text(text = "Share") }
        )
        // Clear saves at once, without confirmation, and sets the field and swatches back to the
        // defaults.
        Button(
                onClick = { clearNow() },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                        containerColor = ThemeColors.cardBackground,
                        contentColor = ThemeColors.gold
                ),
                border = BorderStroke(1.dp, ThemeColors.gold),
                content = { Text(text = "Clear") }
        )
    }
    // The footer shows the serial the label is loaded and saved under.
    Text(
            text = "Shown on ATAK, sent to your TAK team and to the Pilot 2 map. Keyed to serial $serial.",
            modifier = Modifier.padding(top = 6.dp),
            color = ThemeColors.mutedText,
            style = MaterialTheme.typography.labelSmall
    )
}

/** Bordered section card with a gold title — groups related details in Drone Detail. */
@Composable
private fun detailSection(
        title: String,
        content: @Composable ColumnScope.() -> Unit
) {
    // One shape drives the clip, the border and the background, so all three follow the same 14 dp
    // corners. clip comes before background so the fill cannot spill past the rounded edges.
    val shape = RoundedCornerShape(14.dp)
    Box(
            modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .border(1.dp, ThemeColors.outline, shape)
                    .background(ThemeColors.cardBackground)
    ) {
        Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
        ) {
            // A 1 dp hairline across the top of the card, which fades to transparent at both ends
            // through a three-stop horizontal gradient.
            Box(
                    modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(
                                    Brush.horizontalGradient(
                                            listOf(
                                                    Color.Transparent,
                                                    ThemeColors.gold,
                                                    Color.Transparent
                                            )
                                    )
                            )
            )
            Column(
                    modifier = Modifier
                            .fillMaxWidth()
                            .padding(14.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
            ) {
                // Locale.ROOT keeps the uppercase mapping the same under every device locale, so a
                // title's letters do not change with locale-specific casing rules such as the
                // Turkish dotted i.
                Text(
                        text = title.uppercase(Locale.ROOT),
                        modifier = Modifier.padding(bottom = 10.dp),
                        color = ThemeColors.gold,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = DetailLetterSpacing,
                        style = MaterialTheme.typography.labelSmall
                )
                // Caller content runs in this padded Column's scope, so its rows stack directly
                // below the title.
                content()
            }
        }
    }
}

/** Renders one label/value row in the detail view. */
@Composable
private fun detailRow(label: String, value: String) {
    // Label and value split the row width 42/58 by weight, so a long value wraps inside its own
    // column instead of squeezing the label.
    Row(
            modifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 2.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
    ) { Text(
            text = label.uppercase(Locale.ROOT),
            modifier = Modifier.weight(0.42f),
            color = ThemeColors.mutedText,
            letterSpacing = DetailLetterSpacing,
            style = MaterialTheme.typography.labelSmall
    )
// Values use a monospace font so that the characters of coordinates, MAC addresses and hex strings
// line up from row to row.
Text(
            text = value,
            modifier = Modifier.weight(0.58f),
            color = ThemeColors.valueText,
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.labelSmall
    ) }
}

/** Describes an RSSI value (dBm) as a signal quality word. */
private fun getSignalQuality(rssi: Int): String =
        when {
            // The thresholds are inclusive lower bounds, checked from strongest down. For example,
            // -60 gives Excellent, -70 falls through to Good, -80 to Fair, and -90 to Poor.
            rssi >= -60 -> "Excellent"
            rssi >= -75 -> "Good"
            rssi >= -85 -> "Fair"
            else -> "Poor"
        }

/**
 * Any exception from the distance calculation becomes null. Every caller drops its distance row on
 * null, so one bad coordinate pair hides a single row rather than breaking the whole screen.
 */
private fun safeDistance(geoPoint: GeoPoint, lat: Double, lon: Double): Double? =
        try {
            GeoCalculations.distanceTo(geoPoint, GeoPoint(lat, lon))
        } catch (exc: Exception) {
            null
        }

/** Format elapsed time since [previousTime] as a compact string like "2m 15s". */
private fun formatElapsed(previousTime: Long): String {
    // Elapsed time is read from the wall clock at composition time, so the text changes only when
    // the screen recomposes; nothing in this function schedules a refresh.
    val currentTime = System.currentTimeMillis()
    val elapsed = currentTime - previousTime
    val minutes = TimeUnit.MILLISECONDS.toMinutes(elapsed)
    // Seconds are what remains after whole minutes. For example, 135000 ms gives minutes 2 and
    // seconds 135 - 120 = 15, so "2m 15s". 45000 ms gives minutes 0, the minutes part is left out,
    // and the result is "45s".
    val seconds = TimeUnit.MILLISECONDS.toSeconds(elapsed) -
            TimeUnit.MINUTES.toSeconds(minutes)
    // There is no hours unit, so two hours (7200000 ms) shows as "120m 0s".
    return StringBuilder()
            .apply { if (minutes > 0) append("${minutes}m ") }
            .append("${seconds}s")
            .toString()
}

/**
 * AGL display: the estimated height with how it was obtained, or why no
 * estimate is available.
 */
private fun describeAgl(result: AglEstimate.AglResult, context: Context): String {
    // When no estimate exists, the reason replaces the number, and any reason not listed reads
    // "Unavailable".
    if (!result.valid) {
        return when (result.reason) {
            AglEstimate.AglUnavailableReason.NO_TERRAIN -> "No DTED here"
            AglEstimate.AglUnavailableReason.NO_TAKEOFF_POINT -> "No take-off/operator position"
            AglEstimate.AglUnavailableReason.NO_HEIGHT -> "No height broadcast"
            else -> "Unavailable"
        }
    }
    // A low-accuracy estimate gets a leading tilde. For example, a LOW estimate from TAKEOFF_DEM
    // reads as "~", then the formatted height, two spaces and "(take-off + terrain)".
    val prefix = if (result.accuracy == AglEstimate.AglAccuracy.LOW) "~" else ""
    // Any source other than the two named ones is described as GNSS altitude minus terrain.
    val source = when (result.source) {
        AglEstimate.AglSource.DRONE_REPORTED_AGL -> "reported by drone"
        AglEstimate.AglSource.TAKEOFF_DEM -> "take-off + terrain"
        else -> "GNSS alt − terrain"
    }
    return "$prefix${UnitFormatter.formatAltitudeRounded(result.aglMeters, context)}  ($source)"
}

// Letter spacing for section titles, row labels and chip labels.
private val DetailLetterSpacing = 1.sp

/**
 * Main detail panel. Shows, when present:
 *   - Team label editor and classification
 *   - Connection, registration and FCC authorization
 *   - Identification (primary and secondary)
 *   - Location, terrain and line of sight
 *   - Operator / system data
 *   - Operator ID and Self-ID
 *   - Authentication
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun droneDetailView(
        snapshot: AircraftSnapshot,
        point: GeoPoint?,
        onBack: () -> Unit,
        onAction: () -> Unit = {}
) {
    // resources is handed to the message objects' AsString formatters, which take Resources to
    // build their display text.
    val context = LocalContext.current
    val resources = context.resources

    // The outer column holds a fixed top bar and divider, then a scrolling body that takes the
    // remaining height.
    Column(
            modifier = Modifier.fillMaxSize().background(ThemeColors.panelBackground),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
    ) {
        // TopAppBar is marked experimental in Material 3, which is why droneDetailView opts in to
        // ExperimentalMaterial3Api. The back arrow only calls onBack; this view does no navigation
        // of its own.
        TopAppBar(
                title = {
                    Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                                text = "D.A.R.S.",
                                color = ThemeColors.gold,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleSmall
                        )
                        // The drone's display name follows the app title, in muted text after a
                        // middle dot.
                        Text(
                                text = "·  ${snapshot.displayName}",
                                color = ThemeColors.mutedText,
                                style = MaterialTheme.typography.titleSmall
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = ThemeColors.panelBackground,
                        navigationIconContentColor = ThemeColors.gold,
                        titleContentColor = ThemeColors.white
                )
        )
        // A 1 dp divider between the fixed bar and the scrolling content.
        Box(
                modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(ThemeColors.outline)
        )

        // Only this inner column scrolls, so the top bar and back button stay in place;
        // spacedBy(10.dp) sets the gap between cards.
        Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
        ) {
            // The identity string gates both the team label card and the classification card.
            // Labels and affiliations are both stored by serial, so neither card is shown when it
            // is null.
            val serial = snapshot.identityString

            // Team label editor, shown when the drone has an identity.
            if (serial != null) {
                detailSection("Team label") {
                    teamLabelEditor(serial)
                }
            }

            // Affiliation chips and range / operator actions.
            serial?.let { serialId ->
                var level by remember(serialId) {
                    // The starting level is read from AffiliationResolver once per serial. After
                    // that the chips update this local state directly and do not read it back.
                    mutableStateOf(AffiliationResolver.resolve(context, serialId))
                }

                detailSection("Classification") {
                    Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                    ) {
                        // Each chip writes the choice through AffiliationResolver.apply first and
                        // then sets level, so the highlight moves only once apply has returned.
                        // Tapping the chip that is already selected applies the same value again.
                        affChip(
                                "UNKNOWN",
                                level == Affiliation.UNKNOWN,
                                ThemeColors.affiliationUnknown
                        ) {
                            AffiliationResolver.apply(context, serialId, Affiliation.UNKNOWN)
                            level = Affiliation.UNKNOWN
                        }
                        affChip("FRIENDLY", level == Affiliation.FRIENDLY, ThemeColors.affiliationFriendly) {
                            AffiliationResolver.apply(context, serialId, Affiliation.FRIENDLY)
                            level = Affiliation.FRIENDLY
                        }
                        affChip("HOSTILE", level == Affiliation.HOSTILE, ThemeColors.mutedText) {
                            AffiliationResolver.apply(context, serialId, Affiliation.HOSTILE)
                            level = Affiliation.HOSTILE
                        }
                    }
                    // Range/bearing state is keyed to the MAC address rather than the serial. It
                    // is seeded from DroneRangeBearing.isActive, so a range display that is
                    // already active shows as "Hide range" when the card opens.
                    var rangeBearingOn by remember(snapshot.macAddressValue) {
                        mutableStateOf(DroneRangeBearing.isActive(snapshot.macAddressValue))
                    }
                    Spacer(modifier =
                            Modifier.height(8.dp))
                    // toggleRangeBearing returns the new state, which is stored as-is, so the
                    // button label, fill and border follow whatever DroneRangeBearing decided.
                    Button(
                            onClick = {
                                rangeBearingOn = DroneRangeBearing.toggleRangeBearing(snapshot.macAddressValue)
                            },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(
                                    containerColor = if (rangeBearingOn) ThemeColors.gold else ThemeColors.cardBackground,
                                    contentColor = if (rangeBearingOn) ThemeColors.panelBackground else ThemeColors.gold
                            ),
                            border = if (rangeBearingOn) null else BorderStroke(1.dp, ThemeColors.gold),
                            content = { Text(text = if (rangeBearingOn) "Hide range" else "Show range") }
                    )
                    // The Locate operator button needs a system message with both operator
                    // coordinates non-zero; a zero in either one hides it.
                    val system = snapshot.systemInfo
                    if (system != null && system.latitude != 0.0 && system.longitude != 0.0) {
                        Spacer(modifier =
                                Modifier.height(8.dp))
                        // locatePilot is given the drone's MAC address, not the operator's coordinates.
                        Button(
                                onClick = { PilotLocator.locatePilot(snapshot.macAddressValue) },
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(8.dp),
                                colors = ButtonDefaults.buttonColors(
                                        containerColor = ThemeColors.gold,
                                        contentColor = ThemeColors.panelBackground
                                ),
                                content = { Text(text = "Locate operator") }
                        )
                    }
                }
            }

            // ---------- Connection ----------
            snapshot.connectionDetails?.let { info ->
                detailSection("Connection") {
                    // A null MAC shows as "Unknown".
                    detailRow("MAC", if (info.address != null)
                            info.address
                    else
                            "Unknown")
                    // For example, an rssi of -72 renders as "-72 dBm  ·  Good".
                    detailRow("RSSI", "${info.rssi} dBm  ·  ${getSignalQuality(info.rssi)}")
                    detailRow("Transport", info.transport ?: "Unknown")
                    detailRow("Protocol", info.formatVersion())
                    // Both time rows are shown only for a positive timestamp; a zero or negative
                    // value hides the row.
                    if (info.timestamp - info.durationMillis > 0L) detailRow(
                            "First Seen",
                            "${formatElapsed(info.timestamp - info.durationMillis)} ago"
                    )
                    if (info.timestamp > 0L) detailRow(
                            "Last Update",
                            "${formatElapsed(info.timestamp)} ago"
                    )
                    // The interval row appears only once durationMillis is positive, and it
                    // displays it through formatDuration.
                    if (info.durationMillis > 0L) detailRow(
                            "Msg Interval",
                            info.formatDuration()
                    )
                }
            }

            // ---------- Registration ----------
            snapshot.faaRecord?.let { faa ->
                detailSection("Registration") {
                    // Each registration field is optional and its row is left out when null. A
                    // record with every field null therefore shows a card with only its title.
                    faa.make?.let { detailRow("Manufacturer", it) }
                    faa.model?.let { detailRow("Model", it) }
                    faa.fccId?.let { detailRow("FCC ID", it) }
                    faa.docNumber?.let { detailRow("DOC Number", it) }
                    // The serial range needs both ends; if either is missing the row is left out.
                    if (faa.serialStart != null && faa.serialEnd != null) {
                        detailRow("Serial Range", "${faa.serialStart} – ${faa.serialEnd}")
                    }
                }
            }

            // ---------- FCC equipment authorization ----------
            snapshot.fccEquipment?.let { fcc ->
                detailSection("FCC Authorization") {
                    fcc.grantee?.let { detailRow("Grantee", it) }
                    fcc.deviceClass?.let { detailRow("Class", it) }
                    fcc.description?.let { detailRow("Description", it) }
                }
            }

            // ---------- Identification (Primary) ----------
            snapshot.identificationPrimary?.let { basicId ->
                detailSection("Identification (Primary)") {
                    // Enum names are shown with underscores turned into spaces, so a name A_B
                    // reads "A B". A null value reads "Unknown", and an empty UAS ID reads "N/A".
                    detailRow("UA Type", basicId.uaType?.toString()?.replace("_", " ") ?: "Unknown")
                    detailRow("ID Type", basicId.idType?.toString()?.replace("_", " ") ?: "Unknown")
                    detailRow("UAS ID", basicId.uasId.ifEmpty { "N/A" })
                    detailRow("Message #", basicId.msgCounterAsString)
                }
            }

            // ---------- Identification (Secondary) ----------
            snapshot.identificationSecondary?.let { basicId ->
                if (basicId.idType != null && basicId.idType != BasicIdMessage.IdType.None) {
                    // The secondary card is skipped when idType is null or None, so a secondary
                    // Basic ID without a usable type adds nothing to the screen.
                    detailSection("Identification (Secondary)") {
                        detailRow("UA Type", basicId.uaType?.toString()?.replace("_", " ") ?: "Unknown")
                        detailRow("ID Type", basicId.idType?.toString()?.replace("_", " ") ?: "Unknown")
                        detailRow("UAS ID", basicId.uasId.ifEmpty { "N/A" })
                        detailRow("Message #", basicId.msgCounterAsString)
                    }
                }
            }

            // ---------- Location ----------
            snapshot.locationData?.let { loc ->
                val distance = if (point != null && loc.latitude != 0.0 && loc.longitude != 0.0) {
                    // Distance needs the viewer's point and a drone position with both coordinates
                    // non-zero. Otherwise, or if the calculation throws, distance stays null and
                    // the "Distance from Me" row is dropped.
                    safeDistance(point, loc.latitude, loc.longitude)
                            ?.let { UnitFormatter.formatDistance(it, context) }
                } else {
                    null
                }
                detailSection("Location") {
                    detailRow(
                            "Status",
                            loc.status?.toString()?.replace("_", " ") ?: "Unknown"
                    )
                    detailRow("Latitude", loc.getLatitudeAsString(resources))
                    detailRow("Longitude", loc.getLongitudeAsString(resources))
                    // The height row's label includes the height reference, so the reader can see
                    // which datum the value is measured from.
                    detailRow("Height (${loc.heightReference})", UnitFormatter.formatAltitude(loc.heightMeters, context))
                    detailRow("Geodetic Altitude", UnitFormatter.formatAltitude(loc.geodeticAltitude, context))
                    detailRow("Pressure Altitude", UnitFormatter.formatAltitude(loc.pressureAltitude, context))
                    distance?.let { detailRow("Distance from Me", it) }
                    detailRow("Direction", loc.getDirectionAsString(resources))
                    detailRow("Horiz Speed", UnitFormatter.formatSpeedTwoDecimal(loc.horizontalSpeed, context))
                    detailRow("Vert Speed", UnitFormatter.formatClimbRate(loc.verticalSpeed, context))
                    detailRow(
                            "Horiz Accuracy",
                            loc.getHorizontalAccuracyAsString(resources)
                    )
                    detailRow(
                            "Vert Accuracy",
                            loc.getVerticalAccuracyAsString(loc.verticalAccuracy, resources)
                    )
                    detailRow(
                            "Baro Accuracy",
                            loc.getVerticalAccuracyAsString(loc.baroAccuracy, resources)
                    )
                    detailRow(
                            "Speed Accuracy",
                            loc.getSpeedAccuracyAsString(resources)
                    )
                    detailRow("Timestamp", loc.locationTimestampAsString)
                    detailRow("Time Accuracy", loc.getTimeAccuracyAsString(resources))
                    detailRow("Message #", loc.msgCounterAsString)

                    // Action button, shown when the drone has a position.
                    if (loc.latitude != 0.0 && loc.longitude != 0.0) {
                        Spacer(modifier =
                                Modifier.height(6.dp))
                        // "Center on drone" calls the caller's onAction, whose default does
                        // nothing, and it appears only for a non-zero drone position.
                        Button(
                                onClick = onAction,
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(8.dp),
                                colors = ButtonDefaults.buttonColors(
                                        containerColor = ThemeColors.gold,
                                        contentColor = ThemeColors.panelBackground
                                ),
                                content = { Text(text = "Center on drone") }
                        )
                    }
                }
            }

            // ---------- Terrain & Line of Sight ----------
            snapshot.locationData?.let { loc ->
                if (loc.latitude != 0.0 && loc.longitude != 0.0) {
                    // The terrain card is built only for a drone position with both coordinates
                    // non-zero, using the same test as the Center button.
                    val geodeticAltitude = loc.geodeticAltitude
                    val height = loc.heightMeters
                    // heightIsAgl tells compute whether height is already measured above ground,
                    // which is the Ground reference, rather than against another reference.
                    val heightIsAgl = loc.heightReference == Location2.HeightType.Ground
                    val system = snapshot.systemInfo
                    // Operator position is only used when its location type is valid.
                    val operatorKnown = system != null &&
                            system.locationType != OperatorLocation.OperatorLocationType.Invalid
                    // The null check sits inside operatorKnown, so system is non-null whenever
                    // these reads run. A missing or Invalid operator location passes 0.0 for both
                    // coordinates.
                    val operatorLat = if (operatorKnown) system!!.latitude else 0.0
                    val operatorLon = if (operatorKnown) system!!.longitude else 0.0
                    val lat = loc.latitude
                    val lon = loc.longitude
                    // Every input of compute is a remember key, so the terrain and line-of-sight
                    // work is redone only when one of these values changes, not on every
                    // recomposition.
                    val terrain = remember(
                            lat, lon, geodeticAltitude, height, heightIsAgl,
                            operatorLat, operatorLon, point
                    ) {
                        ElevationLineOfSight.lineOfSight(
                                point, loc.latitude, loc.longitude, geodeticAltitude, height,
                                heightIsAgl, operatorLat, operatorLon
                        )
                    }
                    detailSection("Terrain & Line of Sight") {
                        // Without terrain data the elevation row says "No DTED coverage" instead
                        // of giving a number.
                        if (terrain.hasGroundElevation) {
                            detailRow(
                                    "Terrain Elev (HAE)",
                                    UnitFormatter.formatAltitudeRounded(terrain.groundElevation, context)
                            )
                        } else {
                            detailRow("Terrain Elev", "No DTED coverage")
                        }
                        detailRow("AGL (est.)", describeAgl(terrain.clearance, context))
                        // There are three outcomes. Unknown line of sight reads "Insufficient
                        // data"; otherwise it reads "CLEAR" or "BLOCKED by terrain", with "
                        // (est.)" appended when estimated, for example "CLEAR (est.)".
                        detailRow(
                                "Line of Sight",
                                if (!terrain.lineOfSightChecked) "Insufficient data"
                                else (if (terrain.hasLineOfSight) "CLEAR" else "BLOCKED by terrain") +
                                        (if (terrain.altitudeDerivedFromGrid) " (est.)" else "")
                        )
                    }
                }
            }

            // ---------- Operator / System ----------
            snapshot.systemInfo?.let { sys ->
                detailSection("Operator / System") {
                    // Null enum values read "Unknown" here and "Undeclared" for the two EU fields
                    // below.
                    detailRow("Operator Loc Type", sys.locationType?.toString() ?: "Unknown")
                    detailRow("Classification", sys.classification?.toString() ?: "Unknown")
                    detailRow("EU Category", sys.euCategory?.toString()?.replace("_", " ") ?: "Undeclared")
                    detailRow("EU Class", sys.euClass?.toString()?.replace("_", " ") ?: "Undeclared")
                    // Here either coordinate being non-zero is enough to list the operator's
                    // latitude and longitude.
                    if (sys.latitude != 0.0 || sys.longitude != 0.0) {
                        detailRow("Op Latitude", sys.getOperatorLatitudeAsString(resources))
                        detailRow("Op Longitude", sys.getOperatorLongitudeAsString(resources))
                        if (point != null) {
                            // Operator distance also needs the viewer's point, and its row is
                            // dropped when the calculation throws.
                            safeDistance(point, sys.latitude, sys.longitude)?.let {
                                detailRow(
                                        "Op Distance",
                                        UnitFormatter.formatDistance(it, context)
                                )
                            }
                        }
                    }
                    // The altitude, area and timestamp rows are shown for every system message,
                    // whatever the operator position.
                    detailRow("Op Altitude Geo", UnitFormatter.formatAltitude(sys.altitude, context))
                    detailRow("Area Count", sys.areaCount.toString())
                    detailRow("Area Radius", UnitFormatter.formatIntAltitude(sys.areaRadius, context))
                    detailRow("Area Ceiling", UnitFormatter.formatAltitude(sys.ceiling, context))
                    detailRow("Area Floor", UnitFormatter.formatAltitude(sys.floor, context))
                    detailRow("System Timestamp", sys.getSystemTimestampAsString(resources))
                    detailRow("Message #", sys.msgCounterAsString)
                }
            }

            // ---------- Operator ID ----------
            snapshot.operatorIdData?.let { opId ->
                val txt = opId.payloadText
                // A null or blank payload hides the whole Operator ID card, including its type and
                // message counter.
                if (!txt.isNullOrBlank()) {
                    detailSection("Operator ID") {
                        detailRow("Type", opId.operatorIdType.toString())
                        detailRow("Operator ID", txt)
                        detailRow("Message #", opId.msgCounterAsString)
                    }
                }
            }

            // ---------- Self ID ----------
            snapshot.selfIdData?.let { sid ->
                val desc = sid.description
                // Likewise, the Self ID card appears only when the description is non-blank.
                if (!desc.isNullOrBlank()) {
                    detailSection("Self ID") {
                        detailRow(
                                "Type",
                                sid.type?.toString()?.replace("_", " ") ?: "Unknown"
                        )
                        detailRow("Description", desc)
                        detailRow("Message #", sid.msgCounterAsString)
                    }
                }
            }

            // ---------- Authentication ----------
            snapshot.authenticationInfo?.let { auth ->
                if (auth.authType != null && auth.authType.toString() != "None") {
                    // The card is skipped when authType is null or when its string form is exactly
                    // "None".
                    detailSection("Authentication") {
                        detailRow("Type", auth.authType?.toString()?.replace("_", " ") ?: "Unknown")
                        detailRow("Pages", auth.authLastPageIndexAsString)
                        detailRow("Length", auth.authLengthAsString)
                        detailRow("Timestamp", auth.getAuthTimestampAsString(resources))
                        // The hex data row is left out when the data is null or blank.
                        auth.dataHex?.let { hex ->
                            if (hex.isNotBlank()) detailRow("Data (hex)", hex)
                        }
                        detailRow("Message #", auth.msgCounterAsString)
                    }
                }
            }

            // Trailing space so the last card does not sit flush against the bottom edge when the
            // list is scrolled to the end.
            Spacer(modifier =
                    Modifier.height(8.dp))
        }
    }
}
