/*
 * Builds a Compose card that summarizes one AircraftSnapshot, with a header, an optional spoofing
 * banner, a status and distance line, and labelled data rows. Each section appears only when the
 * part of the snapshot it reads is non-null, and coordinate, altitude and speed rows are also
 * hidden when their values equal fixed numbers. The private helpers turn raw numbers into text or
 * colors: signal strength, status, distance from a reference point and elapsed time. The caller
 * supplies the reference point and two click handlers, one for the whole card and one for the
 * small center button.
 */
package talvator.dars

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdetix.coremap.maps.coords.GeoCalculations
import com.galdetix.coremap.maps.coords.GeoPoint
import java.util.concurrent.TimeUnit
import talvator.dars.ThemeColors.cardBackground
import talvator.dars.ThemeColors.coral
import talvator.dars.ThemeColors.outline
import talvator.dars.ThemeColors.valueText
import talvator.dars.ThemeColors.primaryGreen
import talvator.dars.ThemeColors.hintText
import talvator.dars.ThemeColors.mutedText
import talvator.dars.ThemeColors.white

/**
 * Tests the thresholds from strongest to weakest, so the first match wins: rssi -70 fails ">=
 * -60", passes ">= -75" and gives "Good"; anything below -85 gives "Poor".
 */
private fun signalQuality(rssi: Int): String = when {
    rssi >= -60 -> "Excellent"
    rssi >= -75 -> "Good"
    rssi >= -85 -> "Fair"
    else        -> "Poor"
}

/**
 * Uses the same thresholds as signalQuality so that the RSSI text and its color always agree,
 * which means both functions must be changed together.
 */
private fun signalColor(rssi: Int): Color = when {
    rssi >= -60 -> Color(0xFF00FF41)
    rssi >= -75 -> Color(0xFF8BC34A)
    rssi >= -85 -> Color(0xFFFF9800)
    else        -> Color(0xFFF44336)
}

/**
 * A null status, or any status not listed, gets the fallback color.
 */
private fun statusColor(status: Location2.DroneStatus?): Color = when (status) {
    Location2.DroneStatus.Airborne  -> Color(0xFF4CAF50)
    Location2.DroneStatus.Emergency -> Color(0xFFF44336)
    Location2.DroneStatus.Ground    -> Color(0xFFFF9800)
    else                          -> Color(0xFF666666)
}

// Returns null when the distance cannot be computed
private fun distanceFrom(point: GeoPoint, latitude: Double, longitude: Double): Double? = try {
    // Any exception from building the GeoPoint or from the distance calculation is caught here, so
    // the caller shows no distance instead of failing during composition.
    GeoCalculations.distanceTo(point, GeoPoint(latitude, longitude))
} catch (e: Exception) {
    null
}

/**
 * Splits the gap between now and since into whole minutes plus leftover seconds: for a gap of
 * 125000 ms, m is 2 and s is 125 - 120 = 5, giving "2m 5s", while a gap under one minute gives
 * only seconds, such as "45s". The value is read once per composition, so it changes only when the
 * card recomposes.
 */
private fun elapsedSince(since: Long): String {
    val diff = System.currentTimeMillis() - since
    val m = TimeUnit.MILLISECONDS.toMinutes(diff)
    val s = TimeUnit.MILLISECONDS.toSeconds(diff) - TimeUnit.MINUTES.toSeconds(m)
    return buildString {
        if (m > 0) append("${m}m ")
        append("${s}s")
    }
}

// Small round button with a crosshair icon
@Composable
private fun CenterButton(onClick: () -> Unit) {
    // clip comes before border, background and clickable, so the fill and the click area follow
    // the circle and not the square bounds.
    Box(
        modifier = Modifier
            .size(28.dp)
            .clip(CircleShape)
            .border(1.dp, primaryGreen, CircleShape)
            .background(Color(0x1F00FF41))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The 15 dp canvas sits centered inside the 28 dp circle because of the Box's
        // contentAlignment.
        Canvas(modifier = Modifier.size(15.dp)) { drawCrosshair() }
    }
}

// Circle with four lines running from the edges towards it
private fun DrawScope.drawCrosshair() {
    // The radius is taken from the width only, so the crosshair stays round only on a square
    // canvas, as CenterButton gives it. For a 30 px canvas, r is 8.4 px and each line covers
    // either 0 to 6.6 px or 23.4 to 30 px along its axis.
    val w  = size.width
    val h  = size.height
    val cx = w / 2f
    val cy = h / 2f
    val r  = w * 0.28f
    // Converting from dp keeps the stroke the same physical thickness at every screen density.
    val sw = 1.6.dp.toPx()

    drawCircle(color = primaryGreen, radius = r, style = Stroke(width = sw))
    drawLine(primaryGreen, Offset(cx, 0f),      Offset(cx, cy - r), sw)
    drawLine(primaryGreen, Offset(cx, cy + r),  Offset(cx, h),      sw)
    drawLine(primaryGreen, Offset(0f, cy),      Offset(cx - r, cy), sw)
    drawLine(primaryGreen, Offset(cx + r, cy),  Offset(w, cy),      sw)
}

/**
 * Used as the letterSpacing of label text in DataRow and the RSSI row.
 */
private val dataLabelLetterSpacing = 1.sp

/**
 * The 0.32/0.68 weights give the label and value fixed shares of the width, so a long value wraps
 * inside its own column and does not push the label aside.
 */
@Composable
private fun DataRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(0.32f),
            color = mutedText,
            letterSpacing = dataLabelLetterSpacing,
            style = MaterialTheme.typography.labelSmall
        )
        Text(
            text = value,
            modifier = Modifier.weight(0.68f),
            color = valueText,
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * onClick covers the whole card, while onCenterClick fires only from the center button. A null
 * point hides the distance text.
 */
@Composable
fun DroneItemCard(
    snapshot: AircraftSnapshot,
    point: GeoPoint?,
    onClick: () -> Unit = {},
    onCenterClick: () -> Unit = {}
) {
    val shape = RoundedCornerShape(14.dp)

    // Read once and passed to every UnitFormatter call, which format distance, altitude and speed.
    val context = LocalContext.current
    // Clipping first makes the border, background and click area follow the rounded corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .border(1.dp, outline, shape)
            .background(cardBackground)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets the name take the leftover width, which pushes the center button
                // and the tag badge to the right edge.
                Text(
                    modifier = Modifier.weight(1f),
                    text = snapshot.displayName,
                    color = white,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
                // The button appears only when both latitude and longitude are nonzero, so a
                // position with exactly 0.0 in either coordinate is treated like having no
                // position.
                snapshot.locationData?.let {
                    if (it.latitude != 0.0 && it.longitude != 0.0) {
                        CenterButton(onCenterClick)
                    }
                }
                // The badge needs both connectionDetails and its tag to be non-null, and it shows
                // the tag in upper case.
                snapshot.connectionDetails?.transport?.let { tag ->
                    Box(
                        modifier = Modifier
                            .border(1.dp, primaryGreen, RoundedCornerShape(4.dp))
                            .background(Color(0x1F00FF41), RoundedCornerShape(4.dp))
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(
                            text = tag.uppercase(),
                            color = primaryGreen,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }

            // Spoofing alert
            if (snapshot.hasSpoofingFlags()) {
                // Enum names have underscores turned into spaces and are joined with commas. The
                // list falls back to an empty string when spoofingFlags is null even though
                // hasSpoofingFlags passed.
                val flagNames = snapshot.spoofingFlags?.joinToString(", ") { it.name.replace("_", " ") } ?: ""
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, coral, RoundedCornerShape(6.dp))
                        .background(Color(0x33F44336), RoundedCornerShape(6.dp))
                        .padding(horizontal = 8.dp, vertical = 5.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The banner text always begins with this prefix, even when flagNames is
                    // empty.
                    Text(
                        text = "⚠ SPOOFING: $flagNames",
                        color = coral,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }

            // Status + distance
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null status shows "Unknown" in the fallback color. Otherwise its text is the
                // status's toString with underscores replaced by spaces.
                snapshot.locationData?.let { loc ->
                    val status = loc.status
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier
                                .size(6.dp)
                                .clip(CircleShape)
                                .background(statusColor(status))
                        )
                        Text(
                            text = status?.toString()?.replace("_", " ") ?: "Unknown",
                            color = statusColor(status),
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                // SpaceBetween pushes this text to the right. It needs nonzero coordinates, a
                // reference point and a successful distance calculation.
                snapshot.locationData?.let {
                    if (it.latitude != 0.0 && it.longitude != 0.0 && point != null) {
                        distanceFrom(point, it.latitude, it.longitude)?.let { dist ->
                            Text(
                                text = UnitFormatter.formatDistance(dist, context),
                                color = valueText,
                                fontFamily = FontFamily.Monospace,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }
            }

            // Divider
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(outline)
            )

            // ── Data rows ────────────────────────────────

            snapshot.locationData?.let { loc ->
                if (loc.latitude != 0.0 && loc.longitude != 0.0)
                    // Both coordinates are shown to six decimal places.
                    DataRow("POSITION", "%.6f, %.6f".format(loc.latitude, loc.longitude))
                // The row is hidden only when altitude equals -1000.0 exactly. Otherwise it shows
                // the formatted altitude followed by altitudeUnit.
                if (loc.altitude != -1000.0)
                    DataRow("HEIGHT", "${UnitFormatter.formatAltitude(loc.altitude, context)} · ${loc.altitudeUnit}")
                // The row is hidden only when speed equals 255.0 exactly.
                if (loc.speed != 255.0)
                    DataRow("SPEED", UnitFormatter.formatSpeed(loc.speed, context))
            }
            // Uses the same nonzero-coordinate rule as the aircraft position, but reads
            // systemInfo.
            snapshot.systemInfo?.let { sys ->
                if (sys.latitude != 0.0 && sys.longitude != 0.0)
                    DataRow("OPERATOR", "%.6f, %.6f".format(sys.latitude, sys.longitude))
            }
            // Blank or whitespace-only text is skipped, as in the MISSION row below.
            snapshot.operatorIdData?.payloadText?.let { id ->
                if (id.isNotBlank()) DataRow("PILOT ID", id)
            }
            snapshot.selfIdData?.text?.let { text ->
                if (text.isNotBlank()) DataRow("MISSION", text)
            }
            // When an FAA display name exists, it is appended after a spaced separator. Serial
            // "S1" with name "N1" gives "S1  ·  N1", and without a name only the serial is shown.
            snapshot.identityString?.let { serial ->
                val faaInfo = snapshot.faaRecord?.displayName?.let { "  ·  $it" }
                DataRow("SERIAL", "$serial${faaInfo ?: ""}")
            }
            // A null MAC shows "Unknown", while the RSSI line is always present once
            // connectionDetails exists.
            snapshot.connectionDetails?.let { conn ->
                DataRow("MAC", conn.address ?: "Unknown")

                // RSSI colored by signal strength
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // This row is built by hand instead of with DataRow because the value's color
                    // depends on the signal strength. It has no weights, so each text takes only
                    // its own width.
                    Text(
                        text = "RSSI",
                        color = mutedText,
                        letterSpacing = dataLabelLetterSpacing,
                        style = MaterialTheme.typography.labelSmall
                    )
                    Text(
                        text = "${conn.rssi} dBm · ${signalQuality(conn.rssi)}",
                        color = signalColor(conn.rssi),
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.labelSmall
                    )
                }

                // A lastSeen of zero or less hides the row. The elapsed text is computed at
                // composition time.
                if (conn.timestamp > 0L)
                    DataRow("SEEN", "${elapsedSince(conn.timestamp)} ago")
                // The row is gated on durationMillis and displays it through formatDuration.
                if (conn.durationMillis > 0L)
                    DataRow("INTERVAL", conn.formatDuration())
            }

            // Footer hint
            Text(
                text = "tap for details →",
                modifier = Modifier.align(Alignment.End),
                color = hintText,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Puts the label and value side by side with a 4 dp gap and no weights, unlike DataRow. Callers
 * may override the value color, which defaults to valueText.
 */
@Composable
fun InfoText(
    label: String,
    value: String,
    valueColor: Color = valueText
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            color = mutedText,
            style = MaterialTheme.typography.labelSmall
        )
        Text(
            text = value,
            color = valueColor,
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
