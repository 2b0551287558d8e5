/*
 * The panel's screen host: shows the screen the view model's navigation state names and wires each
 * screen's callbacks to the view model and the receiver. The live list opens a drone's detail
 * through select(address), and the detail shows the snapshot whose address selectedAddress holds;
 * the crosshair on a card and the detail's "Center on drone" pan the map through the receiver.
 * History loads the sessions from the storage folder each time it opens, less those ignored. Each
 * back leads to the screen the current one was opened from.
 */
package com.galdetix.android.droneid

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import com.galdetix.coremap.maps.coords.GeoPoint
import java.io.File
import talvator.dars.AircraftSnapshot
import talvator.dars.DetectionSession
import talvator.dars.DroneList
import talvator.dars.HistoryListScreen
import talvator.dars.LicensesView
import talvator.dars.ReplayScreen
import talvator.dars.Screen
import talvator.dars.SessionDetailScreen
import talvator.dars.SettingsScreen
import talvator.dars.droneDetailView

/**
 * State holders come in rather than values, so the screen recomposes whenever a flow emits.
 * selectedAddress carries the selected drone's address (the map component passes it to select).
 */
@Composable
fun DroneScreen(
    receiver: DroneIDDropDownReceiver,
    storage: File,
    aircraft: State<List<AircraftSnapshot>>,
    nav: State<Screen>,
    center: State<GeoPoint?>,
    page: State<String>,
    selectedAddress: State<Long?>,
    sessions: State<List<DetectionSession>>,
    selectedSession: State<DetectionSession?>,
) {
    val viewModel = receiver.viewModel
    when (nav.value) {
        Screen.LIVE_LIST -> DroneList(
            aircraft.value,
            center.value,
            onDroneClick = { viewModel.select(it) },
            onHistoryClick = { viewModel.navigate(Screen.HISTORY_LIST) },
            onSettingsClick = { viewModel.openSettings() },
            onCenterClick = { receiver.panToTrack(aircraft.value, it) },
            onPage = { viewModel.openSettings(it) },
        )
        Screen.LIVE_DETAIL -> {
            val address = selectedAddress.value
            val snapshot = aircraft.value.find { it.macAddressValue == address }
            if (snapshot == null) {
                // The drone has left the list (or none was chosen): back to the list.
                LaunchedEffect(address) { viewModel.select(null) }
            } else {
                droneDetailView(
                    snapshot,
                    center.value,
                    onBack = { viewModel.select(null) },
                    onAction = { receiver.panToTrack(aircraft.value, snapshot.macAddressValue) },
                )
            }
        }
        Screen.HISTORY_LIST -> {
            LaunchedEffect(Unit) { viewModel.loadSessions(storage) }
            HistoryListScreen(
                sessions.value,
                onBack = { viewModel.navigate(Screen.LIVE_LIST) },
                onSessionClick = {
                    viewModel.selectSession(it)
                    viewModel.navigate(Screen.SESSION_DETAIL)
                },
            )
        }
        Screen.SESSION_DETAIL -> selectedSession.value?.let { session ->
            SessionDetailScreen(
                session,
                onBack = { viewModel.navigate(Screen.HISTORY_LIST) },
                onReplay = {
                    viewModel.selectSession(it)
                    viewModel.navigate(Screen.REPLAY)
                },
                onIgnore = {
                    viewModel.ignoreSession(it)
                    viewModel.navigate(Screen.HISTORY_LIST)
                },
            )
        }
        Screen.REPLAY -> ReplayScreen(
            receiver,
            selectedSession.value,
            onBack = {
                // A one-drone replay holds a copy of its session with that track alone: the
                // detail it came from shows the whole session again.
                selectedSession.value?.let { s -> sessions.value.find { it.file == s.file } }
                    ?.let { viewModel.selectSession(it) }
                viewModel.navigate(Screen.SESSION_DETAIL)
            },
        )
        Screen.SETTINGS -> SettingsScreen(receiver, page.value, onBack = { viewModel.navigate(Screen.LIVE_LIST) })
        Screen.LICENSES -> LicensesView(onBack = { viewModel.navigate(Screen.SETTINGS) })
    }
}
