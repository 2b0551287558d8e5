/*
 * The plug-in's settings screen in the panel's style: a dark card per group under the D.A.R.S.
 * top bar. Page "" holds a control for each preference the code reads from dars_plugin_prefs,
 * each written under the key and type its reader uses (scanning and the status overlay through
 * DroneIDMapComponent's setters, the DJI bridge keys followed by a restart of the bridge), and a
 * way to the licences. Page "scanner" shows the external DARS scanner's link state (the GATT
 * scanner's status getters, polled once a second), sends its device commands and keeps the
 * custom channel key of ChannelConfig. Page "enterprise" holds DarsSettingsStore's DJI Pilot 2
 * settings (the DJI app's credentials among them) and diagnostics, and DjiFeedOverlay's map
 * filter. Pages switch through the view model, so the live list's chips can open one directly.
 */
package talvator.dars

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdetix.android.droneid.DroneIDDropDownReceiver
import com.galdetix.android.droneid.DroneIDMapComponent
import kotlinx.coroutines.delay

/**
 * Chooses the title and the body from page alone: "scanner" and "enterprise" get their own pages,
 * and any other value, "" included, gets the main page under SETTINGS. Switching pages only
 * changes page through the view model, so this composable recomposes with the new value.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    receiver: DroneIDDropDownReceiver,
    page: String,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val viewModel = receiver.viewModel
    val pageTitle = when (page) {
        "scanner" -> "DARS SCANNER"
        "enterprise" -> "ENTERPRISE MAP"
        else -> "SETTINGS"
    }
    // Keeps the first page value for as long as the screen stays composed. For example, opened on
    // "" and then moved to "scanner", back calls setPage("") and the next back calls onBack.
    // Opened straight on "enterprise", the first back calls onBack.
    val openedOn = remember { page }
    Column(Modifier.fillMaxSize().background(ThemeColors.panelBackground)) {
        TopAppBar(
            title = {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("D.A.R.S.", color = ThemeColors.primaryGreen, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                    Text("·  $pageTitle", color = ThemeColors.mutedText, style = MaterialTheme.typography.titleSmall)
                }
            },
            navigationIcon = {
                // A sub-page opened from the main page goes back to it; the page the screen was
                // opened on (a live list chip opens a sub-page) leaves the screen.
                IconButton(onClick = { if (page == openedOn) onBack() else viewModel.setPage("") }) {
                    Text("←", color = ThemeColors.primaryGreen, style = MaterialTheme.typography.titleLarge)
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = ThemeColors.panelBackground)
        )
        // A one-dp outline divider between the top bar and the scrolling body.
        Box(Modifier.fillMaxWidth().height(1.dp).background(ThemeColors.outline))
        // The page composables emit their cards straight into this scrolling column, so every card
        // gets the 10 dp spacing and 12 dp padding set here.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            when (page) {
                "scanner" -> ScannerPage(context)
                "enterprise" -> EnterprisePage(context, receiver)
                else -> MainPage(context, viewModel)
            }
        }
    }
}

// ── Main page ─────────────────────────────────────────────────────────────────

@Composable
private fun MainPage(context: Context, viewModel: DroneViewModel) {
    // Read once per composition of the main page. The values read through it only set each row's
    // starting value, because each row keeps its own state after that.
    val prefs = remember { PluginPrefs.getPrefs(context) }
    SettingsCard("General") {
        // The starting choice comes from UnitFormatter. A tap calls setMetric with true only for
        // "Metric".
        ChoiceRow("Units", listOf("Metric", "Imperial"), if (UnitFormatter.isMetric(context)) "Metric" else "Imperial") {
            UnitFormatter.setMetric(context, it == "Metric")
        }
    }
    SettingsCard("Scanning") {
        // This key is written through DroneIDMapComponent.setScanningEnabled rather than by
        // PrefSwitch. Its read default is true, as in the switch rows below.
        SwitchRow("Scanning", PluginPrefs.getBooleanPref(context, PluginPrefs.KEY_SCANNING_ON, true)) {
            DroneIDMapComponent.setScanningEnabled(context, it)
        }
        // Each PrefSwitch writes only its boolean key. Nothing else is called when it changes,
        // unlike the two SwitchRows that go through DroneIDMapComponent.
        PrefSwitch(context, "USB detector", PluginPrefs.KEY_USB_ENABLED, true)
        PrefSwitch(context, "External DARS scanner (Bluetooth)", PluginPrefs.KEY_GATT_ENABLED, true)
        PrefSwitch(context, "GPS spoofing detection", PluginPrefs.KEY_SPOOFING_ENABLED, false)
        PrefSwitch(context, "Drone model lookup (FAA / FCC online)", PluginPrefs.KEY_ONLINE_LOOKUP, true)
        NavButton("DARS SCANNER →") { viewModel.setPage("scanner") }
    }
    SettingsCard("Map & alerts") {
        SwitchRow("Status overlay on the map", PluginPrefs.getBooleanPref(context, PluginPrefs.KEY_STATUS_OVERLAY, true)) {
            DroneIDMapComponent.setStatusOverlayEnabled(context, it)
        }
        PrefSwitch(context, "Sensor field of view", PluginPrefs.KEY_FOV_ENABLED, false)
        ChoiceRow(
            "Audio alert",
            listOf(AudioAlerts.MODE_OFF, AudioAlerts.MODE_DETECTION, AudioAlerts.MODE_BREACH),
            prefs.getString(PluginPrefs.KEY_AUDIO_TRIGGER, AudioAlerts.MODE_OFF) ?: AudioAlerts.MODE_OFF,
        ) { prefs.edit().putString(PluginPrefs.KEY_AUDIO_TRIGGER, it).apply() }
        // The radius is kept as a string. The typed text is stored trimmed, with no number check
        // here, and the row answers "Saved" for any input.
        EditRow("Alert zone radius (m)", prefs.getString(PluginPrefs.KEY_CUAS_RADIUS_M, "1000") ?: "1000") {
            prefs.edit().putString(PluginPrefs.KEY_CUAS_RADIUS_M, it.trim()).apply()
            "Saved"
        }
        PrefSwitch(context, "Alert zone around me", PluginPrefs.KEY_CUAS_SELF_ZONE, false)
        PrefSwitch(context, "Mark zone intruders hostile", PluginPrefs.KEY_CUAS_AUTO_HOSTILE, true)
        PrefSwitch(context, "GeoChat alerts", PluginPrefs.KEY_GEOCHAT_ALERTS, false)
    }
    SettingsCard("DJI Pilot 2") {
        // The bridge reads these keys when it starts, so each change restarts it.
        val restart: (Boolean) -> Unit = { DarsSettingsStore.getInstance().restart(context) }
        // This switch gets no restart, unlike the three below it.
        PrefSwitch(context, "Own DJI aircraft to ATAK", PluginPrefs.KEY_DJI_OWN_TO_ATAK, true)
        PrefSwitch(context, "Enterprise map output", PluginPrefs.KEY_DJI_ENABLED, false, restart)
        PrefSwitch(context, "Pilot 2 on this device", PluginPrefs.KEY_DJI_SAME_DEVICE, false, restart)
        PrefSwitch(context, "Require PIN", PluginPrefs.KEY_DJI_PIN_REQUIRED, false, restart)
        // The field starts from the stored string, or from DEFAULT_PORT as text when the key is
        // unset.
        EditRow("HTTP port", prefs.getString(PluginPrefs.KEY_DJI_PORT, DarsSettingsStore.DEFAULT_PORT.toString()) ?: "") {
            prefs.edit().putString(PluginPrefs.KEY_DJI_PORT, it.trim()).apply()
            // The restart follows the write, so the bridge starts with the new port value.
            restart(true)
            "Port " + DarsSettingsStore.getHttpPort(context)
        }
        NavButton("ENTERPRISE MAP →") { viewModel.setPage("enterprise") }
    }
    // This opens a separate screen through navigate, not a page of this one through setPage.
    NavButton("ABOUT & LICENSES") { viewModel.navigate(Screen.LICENSES) }
}

// ── Scanner page ──────────────────────────────────────────────────────────────

@Composable
private fun ScannerPage(context: Context) {
    // The scanner object changes when scanning restarts, so it is looked up again on each poll.
    val tick = remember { mutableIntStateOf(0) }
    // Runs once each time the page enters composition and is cancelled when it leaves, for example
    // when the page switches. The endless loop stops with it.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000L)
            tick.intValue++
        }
    }
    // Reading the state here makes every once-a-second increment recompose this page. That re-runs
    // getInstance and the status getters; without this read the rows would refresh only on some
    // other recomposition.
    tick.intValue
    // Null when no scanner object exists. The status then reads "off" and every command's safe
    // call gives null.
    val scanner = AdvertSettings.getInstance()
    val note = remember { mutableStateOf("") }
    // The line shown for one command: whether the link took it.
    val sent = { label: String, ok: Boolean? ->
        when (ok) {
            true -> "$label sent"
            false -> "$label not sent: scanner not connected"
            // Null comes from a safe call on a null scanner, so no command was tried. For example,
            // setAudioEnabled with no scanner shows "Not connected to a DARS scanner".
            null -> "Not connected to a DARS scanner"
        }
    }

    SettingsCard("Scanner link") {
        val settings = scanner?.settings
        // The first match wins, so a subscribed link shows "connected" whatever isLinkUp says.
        HRow("Status", when {
            scanner == null -> "off"
            scanner.isSubscribed -> "connected"
            scanner.isLinkUp -> "connecting"
            else -> "searching"
        })
        HRow("Device", scanner?.deviceName ?: "—")
        // An rssi of 0 counts as no reading. For example, rssi -67 and level 3 show "-67 dBm ·
        // 3/5".
        HRow("Signal", if (scanner == null || scanner.rssi == 0) "—" else "${scanner.rssi} dBm · ${scanner.signalLevel}/5")
        HRow("Mode", settings?.modeName ?: "—")
        HRow("Audio", settings?.let { if (it.audio) "on" else "off" } ?: "—")
        HRow("Channel", settings?.channel?.toString() ?: "—")
        // When settings is null, isNullOrEmpty is true and the row is skipped. So the !! runs only
        // on a non-null settings with a non-empty model name.
        if (!settings?.getModelName().isNullOrEmpty()) HRow("Model", settings!!.getModelName())
        // Read from the context, so it shows even when no scanner object exists.
        HRow("Ever connected", if (AdvertSettings.isEverConnected(context)) "yes" else "no")
    }

    SettingsCard("Scanner commands") {
        // The switch's starting position comes from the first composition only. Later polls
        // refresh the link rows above but do not move this switch.
        SwitchRow("Scanner audio", scanner?.settings?.audio ?: false) { note.value = sent("Audio", scanner?.setAudioEnabled(it)) }
        // With no scanner the starting value is "", so no button is filled. ChoiceRow matches
        // case-insensitively, so a modeName of "dars" would fill DARS.
        ChoiceRow(
            "Mode",
            listOf("DARS", "LORA", "USB", "SENSOR"),
            scanner?.settings?.modeName ?: "",
        ) {
            // Only the four listed labels can arrive here. Any label other than LORA, USB or
            // SENSOR maps to MODE_DARS.
            val mode = when (it) {
                "LORA" -> AdvertSettings.MODE_LORA
                "USB" -> AdvertSettings.MODE_USB
                "SENSOR" -> AdvertSettings.MODE_SENSOR
                else -> AdvertSettings.MODE_DARS
            }
            note.value = sent("Mode", scanner?.setModeSelect(mode))
        }
        // The text is trimmed and must parse as an Int. For example, " 12 " sends 12, while "12.5"
        // sends nothing and shows "Enter a number".
        EditRow("Transmit power", "") { v -> v.trim().toIntOrNull()?.let { sent("Power", scanner?.setTxPower(it)) } ?: "Enter a number" }
        EditRow("Text message", "") { v -> sent("Text", scanner?.sendText(v)) }
        // Parsed as a Double. For example, "868.1" is sent as 868.1.
        EditRow("Frequency (MHz)", "") { v -> v.trim().toDoubleOrNull()?.let { sent("Frequency", scanner?.setFrequency(it)) } ?: "Enter a frequency" }
        EditRow("Device name", scanner?.deviceName ?: "") { v -> sent("Name", scanner?.setDeviceName(v)) }
        EditRow("Sync priority", "") { v -> v.trim().toIntOrNull()?.let { sent("Sync priority", scanner?.setSyncPriority(it)) } ?: "Enter a number" }
        EditRow("Ping count", "") { v -> v.trim().toIntOrNull()?.let { sent("Ping count", scanner?.setPingCount(it)) } ?: "Enter a number" }
        NavButton("REQUEST STATUS") { note.value = sent("Status request", scanner?.requestStatus()) }
        if (note.value.isNotEmpty()) Text(note.value, color = ThemeColors.valueText, style = MaterialTheme.typography.labelSmall)
    }

    // ChannelCard receives the outcome line from this lambda and shows it in its own note, not in
    // this page's note.
    ChannelCard(context) { cfg -> sent("Channel key", scanner?.setDeviceKey(cfg.name, cfg.key)) }
}

/** The custom channel: a name and a 16-byte key, saved, shared and sent to the scanner. */
@Composable
private fun ChannelCard(context: Context, sendKey: (ChannelConfig) -> String) {
    // Loaded once. A null result, meaning nothing was saved, leaves both fields empty.
    val saved = remember { ChannelConfig.load(context) }
    val name = remember { mutableStateOf(saved?.name ?: "") }
    val keyHex = remember { mutableStateOf(saved?.keyHex ?: "") }
    val shared = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    // Rebuilt from the fields on every recomposition. A null value makes SAVE and SEND show the
    // "Needs…" line and hides the share string.
    val current = ChannelConfig.create(name.value, keyHex.value)
    SettingsCard("Channel key") {
        Field("Channel name", name)
        Field("Key (32 hex digits)", keyHex)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SmallButton("GENERATE") {
                // A blank name becomes "DARS". The new name and key only fill the fields; nothing
                // is stored until SAVE.
                val cfg = ChannelConfig.generate(name.value.ifBlank { "DARS" })
                name.value = cfg.name
                keyHex.value = cfg.keyHex
                note.value = "New key generated (not saved)"
            }
            SmallButton("SAVE") {
                // Saves the channel built from the fields as they were when this composition ran.
                note.value = if (current == null) "Needs a name and a 32-digit hex key" else { current.save(context); "Channel saved" }
            }
            SmallButton("SEND") {
                note.value = if (current == null) "Needs a name and a 32-digit hex key" else sendKey(current)
            }
        }
        if (current != null) {
            Text("Share string", color = ThemeColors.mutedText, style = MaterialTheme.typography.labelSmall)
            // Follows the fields as they are edited, because current is rebuilt on each
            // recomposition.
            Text(current.toShareString(), color = ThemeColors.white, fontFamily = FontFamily.Monospace, fontSize = 11.sp)
        }
        Field("Paste a shared channel (DARSCH:…)", shared)
        SmallButton("READ SHARED") {
            // On a null result the fields are left as they were. On success they are replaced but
            // not saved.
            val cfg = ChannelConfig.parseShareString(shared.value)
            if (cfg == null) {
                note.value = "Not a DARSCH channel string"
            } else {
                name.value = cfg.name
                keyHex.value = cfg.keyHex
                note.value = "Channel read (not saved)"
            }
        }
        if (note.value.isNotEmpty()) Text(note.value, color = ThemeColors.valueText, style = MaterialTheme.typography.labelSmall)
    }
}

// ── Enterprise page ───────────────────────────────────────────────────────────

@Composable
private fun EnterprisePage(context: Context, receiver: DroneIDDropDownReceiver) {
    // Fetched again on every recomposition, so the once-a-second tick re-reads all the store
    // getters below.
    val store = DarsSettingsStore.getInstance()
    val tick = remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000L)
            tick.intValue++
        }
    }
    // The same subscription trick as on the scanner page: reading the tick recomposes this page
    // each second.
    tick.intValue
    // Kept across recompositions and updated only by RESET PIN, so a PIN changed elsewhere shows
    // after the page is reopened.
    val pin = remember { mutableStateOf(DarsSettingsStore.getPin(context)) }
    val note = remember { mutableStateOf("") }

    SettingsCard("Enterprise map output") {
        // The preference is checked first. "stopped" means output is enabled but the store is not
        // running.
        HRow("Output", if (!DarsSettingsStore.isEnabled(context)) "off" else if (store.isRunning) "running" else "stopped")
        HRow("Login URL", DarsSettingsStore.getLoginUrl(context))
        HRow("Map clients", store.wsClientCount.toString())
        HRow("Aircraft sent", store.aircraftCount.toString())
        HRow("Controller topology", if (store.isTopoSeen) "seen" else "not yet")
        // Shown only for a non-null, non-empty error.
        store.startError?.takeIf { it.isNotEmpty() }?.let { HRow("Start error", it) }
        // One row per status entry. The trim drops trailing spaces, so code 0 with message "OK"
        // and an empty detail shows "0 OK".
        for (s in store.statuses) HRow(s.key, "${s.code} ${s.message} ${s.detail}".trim())
        NavButton("RESTART") {
            store.restart(context)
            // isRunning is read right after restart returns, so the line reflects the store at
            // that moment.
            note.value = if (store.isRunning) "Restarted" else "Stopped (output is off)"
        }
    }

    SettingsCard("DJI app") {
        // The bridge reads these when it starts, so each save restarts it.
        for ((label, key) in listOf("App ID" to PluginPrefs.KEY_DJI_APP_ID, "App Key" to PluginPrefs.KEY_DJI_APP_KEY,
                "App Licence" to PluginPrefs.KEY_DJI_APP_LICENSE)) {
            // The loop composes three EditRows. Each keeps its own text and result state, and each
            // starts from the stored value or "".
            EditRow(label, PluginPrefs.getPrefs(context).getString(key, "") ?: "") {
                PluginPrefs.getPrefs(context).edit().putString(key, it.trim()).apply()
                store.restart(context)
                "$label saved"
            }
        }
    }

    SettingsCard("Map filter") {
        // These switches only write their keys, with no restart.
        PrefSwitch(context, "Show pilots", PluginPrefs.KEY_DJI_SHOW_PILOTS, true)
        PrefSwitch(context, "Show team members", PluginPrefs.KEY_DJI_SHOW_TEAM, true)
        PrefSwitch(context, "Show air traffic", PluginPrefs.KEY_DJI_SHOW_AIR, true)
        PrefSwitch(context, "Show map elements", PluginPrefs.KEY_DJI_MAP_ELEMENTS, true)
    }

    SettingsCard("Pairing PIN") {
        HRow("PIN", pin.value)
        HRow("Required", if (DarsSettingsStore.isPinRequired(context)) "yes" else "no")
        NavButton("RESET PIN") {
            // The new PIN is re-read from the store after the reset so the row above shows it.
            store.resetPin(context)
            pin.value = DarsSettingsStore.getPin(context)
            note.value = "New PIN; controllers must pair again"
        }
    }

    SettingsCard("Live video") {
        // Only a notice; the URL fields below stay usable either way.
        if (!DarsSettingsStore.isSecureStoreReady()) {
            Text("Secure storage is not available on this device", color = ThemeColors.valueText, style = MaterialTheme.typography.labelSmall)
        }
        EditRow("Live URL (rtmp://server/app/key)", DarsSettingsStore.getLiveUrl(context)) { v ->
            val url = v.trim()
            // Empty text is accepted and saved as "", which is what clears the URL.
            if (url.isEmpty() || DarsSettingsStore.isValidLiveUrl(url)) {
                DarsSettingsStore.saveLiveUrl(context, url)
                if (url.isEmpty()) "Live URL cleared" else "Live URL saved"
            } else {
                "Not a valid live URL: use rtmp://server/app/key"
            }
        }
        EditRow("Per-aircraft URLs (SERIAL rtmp://…, one a line)", DarsSettingsStore.getLiveMap(context), singleLine = false) { v ->
            val error = arrayOfNulls<String>(1)
            if (DarsSettingsStore.parseLiveMap(v, error) == null) {
                error[0] ?: "Invalid map"
            } else {
                DarsSettingsStore.saveLiveMap(context, v)
                "Live map saved"
            }
        }
        // After the preference write, setLiveAutostart also receives the new value.
        PrefSwitch(context, "Start live video automatically", PluginPrefs.KEY_DJI_LIVE_AUTOSTART, false) {
            DarsSettingsStore.setLiveAutostart(it)
        }
    }

    SettingsCard("Test") {
        NavButton("INJECT TEST DRONES AT MAP CENTRE") {
            val centre = receiver.mapView?.centerPoint?.get()
            // With no map view or centre, the short-circuit skips injectTestDrones and ok is
            // false.
            val ok = centre != null && store.injectTestDrones(centre.latitude, centre.longitude)
            note.value = if (ok) "Test drones sent" else "Not sent: output stopped or no map centre"
        }
    }
    // Shared by RESTART, RESET PIN and the test button, so it shows whichever of them ran last.
    if (note.value.isNotEmpty()) Text(note.value, color = ThemeColors.valueText, style = MaterialTheme.typography.labelSmall)
}

// ── Shared UI ─────────────────────────────────────────────────────────────────

@Composable
private fun SettingsCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Box(
        Modifier.fillMaxWidth().clip(shape).border(1.dp, ThemeColors.outline, shape).background(ThemeColors.cardBackground)
    ) {
        Column(Modifier.fillMaxWidth()) {
            // A one-dp line across the card's top that fades from transparent to green and back.
            Box(Modifier.fillMaxWidth().height(1.dp)
                .background(Brush.horizontalGradient(listOf(Color.Transparent, ThemeColors.primaryGreen, Color.Transparent))))
            Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(title.uppercase(), color = ThemeColors.primaryGreen, style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold, letterSpacing = 1.sp, modifier = Modifier.padding(bottom = 4.dp))
                content()
            }
        }
    }
}

/** A labelled switch; the whole row toggles. */
@Composable
private fun SwitchRow(label: String, initial: Boolean, onChange: (Boolean) -> Unit) {
    // Keyed by nothing, so a changed initial is ignored while the row stays composed. The row's
    // own state drives the switch after the first composition.
    val on = remember { mutableStateOf(initial) }
    // The whole row is the toggle target. The Switch has a null onCheckedChange, so every tap
    // reaches this one handler, which updates the display before calling onChange.
    Row(
        Modifier.fillMaxWidth().toggleable(on.value, role = Role.Switch) { on.value = it; onChange(it) },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = ThemeColors.white, style = MaterialTheme.typography.bodySmall)
        Switch(checked = on.value, onCheckedChange = null)
    }
}

/** A switch for one boolean of dars_plugin_prefs, with its reader's default. */
@Composable
private fun PrefSwitch(context: Context, label: String, key: String, default: Boolean, after: (Boolean) -> Unit = {}) {
    // The current stored value, with the same default, becomes the row's starting state. On
    // change, the write happens before after runs.
    SwitchRow(label, PluginPrefs.getBooleanPref(context, key, default)) {
        PluginPrefs.getPrefs(context).edit().putBoolean(key, it).apply()
        after(it)
    }
}

/** One of a few values; the chosen one is filled. */
@Composable
private fun ChoiceRow(label: String, options: List<String>, initial: String, onChoose: (String) -> Unit) {
    // Kept across recompositions. A later initial is ignored, as in SwitchRow.
    val chosen = remember { mutableStateOf(initial) }
    Text(label, color = ThemeColors.white, style = MaterialTheme.typography.bodySmall)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for (option in options) {
            // Sets chosen before calling onChoose, so the filled button moves at once whatever the
            // callback does.
            val pick = { chosen.value = option; onChoose(option) }
            if (option.equals(chosen.value, ignoreCase = true)) {
                Button(onClick = pick, shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = ThemeColors.primaryGreen, contentColor = ThemeColors.panelBackground)) {
                    Text(option.uppercase(), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            } else {
                OutlinedButton(onClick = pick, shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = ThemeColors.mutedText)) {
                    Text(option.uppercase(), fontSize = 11.sp)
                }
            }
        }
    }
}

/**
 * The state belongs to the caller, and each keystroke writes straight into it.
 */
@Composable
private fun Field(label: String, value: MutableState<String>, singleLine: Boolean = true) {
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        label = { Text(label, fontSize = 11.sp) },
        singleLine = singleLine,
        modifier = Modifier.fillMaxWidth()
    )
}

/** A text field with a SAVE button; onSave returns the line shown under it. */
@Composable
private fun EditRow(label: String, initial: String, singleLine: Boolean = true, onSave: (String) -> String) {
    // Starts from initial once. The typed text, not the stored value, is what onSave receives.
    val text = remember { mutableStateOf(initial) }
    val result = remember { mutableStateOf("") }
    Field(label, text, singleLine)
    // The label is cut at the first " (" and then uppercased by SmallButton. For example, "Alert
    // zone radius (m)" becomes "SAVE · ALERT ZONE RADIUS", while "HTTP port" stays whole as "SAVE
    // · HTTP PORT".
    SmallButton("SAVE · " + label.substringBefore(" (")) { result.value = onSave(text.value) }
    // The line stays until the next SAVE replaces it.
    if (result.value.isNotEmpty()) Text(result.value, color = ThemeColors.valueText, style = MaterialTheme.typography.labelSmall)
}

/**
 * Uppercases its label, unlike NavButton, which shows the label as given.
 */
@Composable
private fun SmallButton(label: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = ThemeColors.primaryGreen)) {
        Text(label.uppercase(), fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * A full-width filled button in the primary green, used for page links and single actions.
 */
@Composable
private fun NavButton(label: String, onClick: () -> Unit) {
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = ThemeColors.primaryGreen, contentColor = ThemeColors.panelBackground)) {
        Text(label, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
    }
}
