/*
 * The replay screen: plays one recorded session (or one drone of it) back on the map. Entering it
 * loads the session into the receiver's ReplayController, whose markers and trails live in the map
 * group "Remote ID Replay"; leaving it, by the back arrow or by the panel closing, stops and clears
 * the replay and resets the view model's replay state. Play/stop, the seek bar and the speed
 * choice drive the controller, and the controller's progress comes back through the view model's
 * replayStateFlow. The session's KML export goes through the receiver.
 */
package talvator.dars

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdetix.android.droneid.DroneIDDropDownReceiver

/** Playback speeds offered, as multiples of real time. */
private val REPLAY_SPEEDS = listOf(0.5f, 1f, 2f, 4f)

/**
 * Draws the replay panel for one session and wires it to the receiver's replay manager and view
 * model. A DisposableEffect keyed on the session loads it into the manager, publishes its tracks
 * and seeks to the start. Disposing clears the manager and resets the view model. Everything drawn
 * here is read from the collected replay state: the slider position, the elapsed and total time,
 * the play label and the chosen speed. So the panel changes only when the manager's progress
 * reaches replayStateFlow. Play, stop and seek go to the manager alone, while a speed press goes
 * to both manager and view model.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReplayScreen(
    receiver : DroneIDDropDownReceiver,
    session  : DetectionSession?,
    onBack   : () -> Unit,
) {
    val replay    = receiver.replayManager
    val viewModel = receiver.viewModel
    val state  by viewModel.replayStateFlow.collectAsState()
    val tracks by viewModel.tracks.collectAsState()

    // Loads the session when the screen opens (or the session changes) and clears it when the
    // screen leaves the composition.
    DisposableEffect(session) {
        if (session != null) {
            // The speed is copied before load so the manager plays at the multiplier the speed
            // buttons highlight, since those buttons are drawn from this same state.
            replay.speed = viewModel.replayStateFlow.value.speedMultiplier
            replay.load(session)
            // These tracks feed the DRONES card through viewModel.tracks.
            viewModel.setTracks(session.tracks)
            // load reports nothing; a seek to the start reports the new window to the listener.
            replay.seekTo(replay.minMs)
        }
        onDispose {
            // Because the effect is keyed on session, switching sessions runs this dispose before
            // the new load. The old session's replay is cleared first, and the reset lands before
            // the new tracks are set.
            replay.clear()
            viewModel.reset()
        }
    }

    Column(
        modifier            = Modifier.fillMaxSize().background(ThemeColors.panelBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TopAppBar(
            title = {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("REPLAY", color = ThemeColors.primaryGreen, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, letterSpacing = labelLetterSpacing)
                    // The separator and date appear only when a session is given.
                    if (session != null) Text("·  ${session.dateTimeText}", color = ThemeColors.mutedText, style = MaterialTheme.typography.titleSmall)
                }
            },
            navigationIcon = {
                IconButton(onClick = onBack) { HistoryScreenComposables.BackIconContent() }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = ThemeColors.panelBackground)
        )
        Box(Modifier.fillMaxWidth().height(1.dp).background(ThemeColors.outline))

        if (session == null) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No session selected", color = ThemeColors.valueText, style = MaterialTheme.typography.titleMedium)
            }
            // Leaving the Column lambda here means the playback card, drone list and export button
            // are never composed without a session. The top bar and divider above are still drawn.
            return@Column
        }

        LazyColumn(
            modifier            = Modifier.fillMaxSize().background(ThemeColors.panelBackground),
            contentPadding      = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item {
                DarsCard(title = "PLAYBACK") {
                    // The slider runs over the offset from the window start: epoch milliseconds
                    // are too large for a Float to hold to the second.
                    val duration = state.durationMs.coerceAtLeast(0L)
                    // The value comes from state, and seeks only go to the manager, so the thumb
                    // follows the reported position. For example, with a window start of 1000, a
                    // current of 4000 and a duration of 10000, the thumb sits at 3000 of 0..10000.
                    // A current before the start reads 0, and one past the end reads the duration.
                    // The range is at least 1 so it never collapses to 0..0; at zero duration the
                    // slider is also disabled.
                    Slider(
                        value         = (state.currentMs - state.minMs).coerceIn(0L, duration).toFloat(),
                        onValueChange = { replay.seekTo(state.minMs + it.toLong()) },
                        valueRange    = 0f..duration.coerceAtLeast(1L).toFloat(),
                        enabled       = duration > 0L,
                        colors        = SliderDefaults.colors(thumbColor = ThemeColors.primaryGreen, activeTrackColor = ThemeColors.primaryGreen, inactiveTrackColor = ThemeColors.outline),
                        modifier      = Modifier.fillMaxWidth()
                    )
                    // Elapsed time sits on the left and total duration on the right, both
                    // formatted by the state itself.
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text(state.formatElapsed(), color = ThemeColors.valueText, style = MaterialTheme.typography.labelSmall, fontFamily = FontFamily.Monospace)
                        Text(state.formatDuration(), color = ThemeColors.valueText, style = MaterialTheme.typography.labelSmall, fontFamily = FontFamily.Monospace)
                    }
                    // The label and the action both follow state.isPlaying, so a press while
                    // playing stops, and otherwise plays.
                    Button(
                        onClick  = { if (state.isPlaying) replay.stop() else replay.play() },
                        modifier = Modifier.fillMaxWidth(),
                        shape    = RoundedCornerShape(10.dp),
                        colors   = ButtonDefaults.buttonColors(containerColor = ThemeColors.primaryGreen, contentColor = ThemeColors.panelBackground)
                    ) {
                        Text(if (state.isPlaying) "■  STOP" else "▶  PLAY", fontSize = 14.sp, fontWeight = FontWeight.Bold, letterSpacing = labelLetterSpacing)
                    }
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        for (speed in REPLAY_SPEEDS) {
                            // Exact float equality holds because every speed the buttons set comes
                            // from REPLAY_SPEEDS itself.
                            val chosen = state.speedMultiplier == speed
                            // A press writes the speed to the manager for playback and to the view
                            // model for the highlight. Without the view model call the chosen
                            // button would not change.
                            OutlinedButton(
                                onClick  = { replay.speed = speed; viewModel.setSpeed(speed) },
                                modifier = Modifier.weight(1f),
                                shape    = RoundedCornerShape(8.dp),
                                colors   = ButtonDefaults.outlinedButtonColors(
                                    containerColor = if (chosen) ThemeColors.primaryGreen else ThemeColors.cardBackground,
                                    contentColor   = if (chosen) ThemeColors.panelBackground else ThemeColors.primaryGreen),
                                border   = BorderStroke(1.dp, ThemeColors.primaryGreen),
                                contentPadding = PaddingValues(0.dp)
                            ) {
                                // Whole multiples print without a decimal: 1f gives "1×" and 4f
                                // gives "4×", while 0.5f keeps "0.5×".
                                Text("${if (speed % 1f == 0f) speed.toInt().toString() else speed.toString()}×", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
            item {
                DarsCard(title = "DRONES") {
                    // An empty track list shows a single "none" row instead of an empty card.
                    if (tracks.isEmpty()) HRow("Drones", "none")
                    // Each row pairs a track's display name with its MAC address.
                    for (track in tracks) HRow(track.displayName, track.macAddress)
                }
            }
            item {
                // The export is handed the whole session from the receiver, independent of the
                // current playback position or speed.
                OutlinedButton(
                    onClick  = { receiver.startKmlExport(session) },
                    modifier = Modifier.fillMaxWidth(),
                    shape    = RoundedCornerShape(8.dp),
                    colors   = ButtonDefaults.outlinedButtonColors(contentColor = ThemeColors.primaryGreen),
                    border   = BorderStroke(1.dp, ThemeColors.primaryGreen),
                    content  = HistoryScreenComposables.ExportKmlContent
                )
            }
        }
    }
}
