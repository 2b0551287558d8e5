/*
 * Two Compose screens for browsing recorded detection sessions: a history list of sessions grouped
 * by day, and a detail view of one session with its drone tracks. Neither screen holds state of
 * its own. Everything comes in as parameters, and every navigation or action leaves through the
 * callbacks. HistoryListScreen hands the tapped session to onSessionClick. SessionDetailScreen
 * passes onReplay either the whole session or a copy narrowed to a single track. The private
 * composables below draw the shared look: a dark card with a rounded grey border and a fading
 * green top line, filled with uppercase label/value rows.
 */
package talvator.dars

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 1 sp letter spacing shared by labels. */
internal val labelLetterSpacing = 1f.sp

// ── Session detail ────────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SessionDetailScreen(
    session    : DetectionSession,
    onBack     : () -> Unit,
    onReplay   : (DetectionSession) -> Unit,
    onIgnore   : (DetectionSession) -> Unit = {},
) {
    // Read once per composition so the summary row and the per-drone items use the same list.
    val droneList = session.tracks

    Column(
        modifier            = Modifier.fillMaxSize().background(ThemeColors.panelBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TopAppBar(
            title = {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("D.A.R.S.", color = ThemeColors.primaryGreen, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                    Text("·  ${session.dateTimeText}", color = ThemeColors.mutedText, style = MaterialTheme.typography.titleSmall)
                }
            },
            navigationIcon = {
                IconButton(onClick = onBack) { Text("←", color = ThemeColors.primaryGreen, style = MaterialTheme.typography.titleLarge) }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = ThemeColors.panelBackground)
        )
        // One-dp grey rule that separates the app bar from the scrolling content.
        Box(Modifier.fillMaxWidth().height(1.dp).background(ThemeColors.outline))

        LazyColumn(
            modifier              = Modifier.fillMaxSize().background(ThemeColors.panelBackground),
            contentPadding        = PaddingValues(12.dp),
            verticalArrangement   = Arrangement.spacedBy(10.dp)
        ) {
            // This button replays the session unchanged, with all of its tracks, unlike the
            // per-drone buttons further down.
            item { Button(
                onClick  = { onReplay(session) },
                modifier = Modifier.fillMaxWidth(),
                shape    = RoundedCornerShape(10.dp),
                colors   = ButtonDefaults.buttonColors(containerColor = ThemeColors.primaryGreen, contentColor = ThemeColors.panelBackground)
            ) {
                Text(
                    "SELECT PREVIOUS ENGAGEMENTS",
                    fontSize      = 14.sp,
                    fontWeight    = FontWeight.Bold,
                    letterSpacing = labelLetterSpacing
                )
            } }
            // onIgnore defaults to a no-op; DroneScreen passes one that takes the session off the
            // history list.
            item { OutlinedButton(
                onClick  = { onIgnore(session) },
                modifier = Modifier.fillMaxWidth(),
                shape    = RoundedCornerShape(8.dp),
                colors   = ButtonDefaults.outlinedButtonColors(contentColor = ThemeColors.mutedText),
                border   = BorderStroke(1.dp, ThemeColors.mutedText)
            ) {
                Text("✕  IGNORE THIS SESSION", fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = labelLetterSpacing)
            } }
            item {
            DarsCard(title = "SESSION SUMMARY") {
                HRow("Start Time",      session.dateTimeText)
                HRow("Duration",        session.durationText)
                // An empty track list shows an explanation instead of "0".
                HRow("Drones Detected", if (droneList.isEmpty()) "none — RID archive not available from CoT" else droneList.size.toString())
                // The total point row is shown only when there is at least one track.
                if (droneList.isNotEmpty()) HRow("Total RID points", session.totalPointCount.toString())
                HRow("Data Source",     session.file.name)
            }
            }
            // Items are keyed by drone address, which LazyColumn requires to be unique within the
            // list; animateItem relies on these keys to animate reordering.
            items(
                count       = droneList.size,
                key         = { droneList[it].macAddress },
                contentType = { null }
            ) { i -> Box(Modifier.animateItem()) {
                val track = droneList[i]
                DroneTrackCard(track) {
                    // Replays a copy of the session whose tracks hold only this drone, while every
                    // other field of the session is kept.
                    onReplay(session.copy(tracks = listOf(track)))
                }
            } }
        }
    }
}

// ── Shared UI ─────────────────────────────────────────────────────────────────

@Composable
internal fun DarsCard(
    title   : String,
    color   : Color  = ThemeColors.primaryGreen,
    content : @Composable ColumnScope.() -> Unit
) {
    // One shape instance is shared by clip and border so the clipped background and the outline
    // follow the same 14 dp corners.
    val shape = RoundedCornerShape(14.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .border(1.dp, ThemeColors.outline, shape)
            .background(ThemeColors.cardBackground)
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // A 1 dp highlight line that fades from transparent to green and back across the
            // card's top edge.
            Box(Modifier.fillMaxWidth().height(1.dp)
                .background(Brush.horizontalGradient(listOf(Color.Transparent, ThemeColors.primaryGreen, Color.Transparent))))
            Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                // The title is always uppercased and tinted with the color parameter, which
                // DroneTrackCard overrides to white.
                Text(title.uppercase(), color = color, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, letterSpacing = labelLetterSpacing, modifier = Modifier.padding(bottom = 4.dp))
                content()
            }
        }
    }
}

/**
 * Single drone tile: label, MAC, point count, duration, timestamps,
 * operator info and a replay button.
 */
@Composable
internal fun DroneTrackCard(track: DroneTrack, onReplay: () -> Unit) {
    // Renders a single DroneTrack as a DarsCard whose rows come from the track's fields, with a
    // button that fires onReplay.
    DarsCard(title = track.displayName, color = ThemeColors.white) {
        HRow("MAC", track.macAddress)
        // An empty point list shows a text note instead of "0".
        HRow("Points", if (track.points.isEmpty()) "no drone GPS broadcast" else track.points.size.toString())
        HRow("Duration", track.durationText)
        HRow("First Seen", formatTimeString(track.firstSeen))
        HRow("Last Seen", formatTimeString(track.lastSeen))
        // The operator ID row is left out when the key is blank or whitespace only.
        if (track.operatorId.isNotBlank()) HRow("Operator ID", track.operatorId)
        // A latitude of exactly 0.0 hides the operator position, and the longitude is not checked.
        // Values are rounded to five decimals, so 12.3456789 becomes "12.34568". String.format
        // uses the default locale, so the decimal separator follows the device.
        if (track.operatorLat != 0.0) HRow("Op Position", "%.5f, %.5f".format(track.operatorLat, track.operatorLon))
        OutlinedButton(
            onClick = onReplay,
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = ThemeColors.primaryGreen),
            border = BorderStroke(1.dp, ThemeColors.primaryGreen)
        ) { Text("▶  REPLAY THIS DRONE", fontSize = 11.sp, fontWeight = FontWeight.Bold) }
    }
}

/**
 * A label/value row in which the label takes 42% of the width and the value 58%; a long value
 * wraps inside its share rather than pushing the label aside.
 */
@Composable
internal fun HRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            label.uppercase(),
            color         = ThemeColors.mutedText,
            style         = MaterialTheme.typography.labelSmall,
            letterSpacing = labelLetterSpacing,
            modifier      = Modifier.weight(0.42f)
        )
        Text(
            value,
            color      = ThemeColors.valueText,
            style      = MaterialTheme.typography.labelSmall,
            fontFamily = FontFamily.Monospace,
            modifier   = Modifier.weight(0.58f)
        )
    }
}

// ── History list ──────────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryListScreen(
    sessions       : List<DetectionSession>,
    onBack         : () -> Unit,
    onSessionClick : (DetectionSession) -> Unit
) {
    // groupBy keeps the incoming order of sessions within each day. Sorting compares the dateText
    // keys as strings, so newest-first ordering holds only while keys are zero-padded
    // year-month-day text.
    val groups = sessions.groupBy { it.dateText }.entries.sortedByDescending { it.key }

    Column(
        modifier            = Modifier.fillMaxSize().background(ThemeColors.panelBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TopAppBar(
            title = {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("DETECTION HISTORY", color = ThemeColors.primaryGreen,
                        fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall, letterSpacing = labelLetterSpacing)
                }
            },
            navigationIcon = {
                IconButton(onClick = onBack) { Text("←", color = ThemeColors.primaryGreen, style = MaterialTheme.typography.titleLarge) }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = ThemeColors.panelBackground)
        )
        Box(Modifier.fillMaxWidth().height(1.dp).background(ThemeColors.outline))

        // With no sessions at all, a centered placeholder replaces the list.
        if (sessions.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize().background(ThemeColors.panelBackground), contentAlignment = Alignment.Center) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("No recorded sessions", color = ThemeColors.valueText,     style = MaterialTheme.typography.titleMedium)
                    Text("Sessions are recorded while the plugin is active",  color = ThemeColors.mutedText, style = MaterialTheme.typography.bodySmall)
                }
            }
        } else {
            LazyColumn(
                modifier              = Modifier.fillMaxSize().background(ThemeColors.panelBackground),
                contentPadding        = PaddingValues(12.dp),
                verticalArrangement   = Arrangement.spacedBy(16.dp)
            ) {
                // Each day group emits one header item followed by its session items. The
                // "header-" prefix keeps header keys apart from the absolute-path keys of
                // sessions, and those paths must be unique across all groups.
                groups.forEach { (date, daySessions) ->
                    item(key = "header-$date") { Box(Modifier.animateItem()) { SectionLabel(formatDayName(date)) } }
                    items(
                        count       = daySessions.size,
                        key         = { daySessions[it].file.absolutePath },
                        contentType = { null }
                    ) { i -> Box(Modifier.animateItem()) {
                        // The click lambda passes the exact session instance drawn on this card.
                        SessionCard(daySessions[i]) { onSessionClick(daySessions[i]) }
                    } }
                }
            }
        }
    }
}

/** Upper-cased green day heading above a group of sessions. */
@Composable
internal fun SectionLabel(text: String) {
    Text(text.uppercase(), style = MaterialTheme.typography.labelSmall, color = ThemeColors.primaryGreen, fontWeight = FontWeight.Bold, letterSpacing = labelLetterSpacing, modifier = Modifier.padding(bottom = 6.dp))
}

/** Formats "2026-07-06" as "Monday, July 6, 2026". Falls back to raw string. */
internal fun formatDayName(dateStr: String): String = try {
    // A parse failure throws and is caught below, which returns the raw input. The lenient default
    // of SimpleDateFormat can roll out-of-range fields over instead of failing.
    val parsed = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).parse(dateStr)
    if (parsed != null) java.text.SimpleDateFormat("EEEE, MMMM d, yyyy", java.util.Locale.US).format(parsed) else dateStr
} catch (e: Exception) { dateStr }

/**
 * Formats an epoch-millisecond time as 24-hour hours:minutes:seconds in the device's default time
 * zone, dropping the date.
 */
private fun formatTimeString(epochMs: Long): String =
    java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US).format(java.util.Date(epochMs))

/**
 * An inline label and value with a 4 dp gap. Unlike HRow it has no weights, so it takes only as
 * much width as its text needs.
 */
@Composable
private fun MiniStat(label: String, value: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        Text(label, color = ThemeColors.mutedText, style = MaterialTheme.typography.labelSmall, letterSpacing = labelLetterSpacing)
        Text(value, color = ThemeColors.valueText,    style = MaterialTheme.typography.labelSmall, fontFamily = FontFamily.Monospace)
    }
}

@Composable
internal fun SessionCard(session: DetectionSession, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    // The clip is applied before clickable, so the press ripple stays inside the rounded corners,
    // and the whole card surface accepts the tap.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .border(1.dp, ThemeColors.outline, shape)
            .background(ThemeColors.cardBackground)
            .clickable(onClick = onClick)
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Box(Modifier.fillMaxWidth().height(1.dp)
                .background(Brush.horizontalGradient(listOf(Color.Transparent, ThemeColors.primaryGreen, Color.Transparent))))
            Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text(session.dateTimeText, color = ThemeColors.white, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
                    // A small bordered badge that shows the session's drone count.
                    Box(
                        modifier = Modifier
                            .border(1.dp, ThemeColors.primaryGreen, RoundedCornerShape(4.dp))
                            .background(Color(0x1F00FF41), RoundedCornerShape(4.dp))
                            .padding(horizontal = 8.dp, vertical = 3.dp)
                    ) {
                        // The plural suffix is added for every count except one: 0 gives "0
                        // DRONES", 1 gives "1 DRONE" and 3 gives "3 DRONES".
                        val droneCount = session.tracks.size
                        Text(
                            "$droneCount DRONE${if (droneCount != 1) "S" else ""}",
                            color = ThemeColors.primaryGreen, style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace
                        )
                    }
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    MiniStat("DURATION", session.durationText)
                    MiniStat("POINTS",   session.totalPointCount.toString())
                    // File names longer than 18 characters are cut to 18 with an ellipsis
                    // appended, so a 25-character name shows its first 18 characters plus "…". A
                    // name of exactly 18 characters is shown whole.
                    MiniStat("FILE",     session.file.name.take(18) + if (session.file.name.length > 18) "…" else "")
                }
                // An end-aligned hint; the tap itself is handled by the clickable on the outer
                // Box.
                Text("tap to view →", color = ThemeColors.hintText, style = MaterialTheme.typography.labelSmall, modifier = Modifier.align(Alignment.End))
            }
        }
    }
}
