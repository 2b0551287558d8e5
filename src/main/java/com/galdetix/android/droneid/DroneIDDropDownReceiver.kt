/*
 * Hosts the plugin's Compose UI in a map drop-down panel and builds a new ComposeView for every
 * show or settings intent. onReceive first sends replay progress from the ReplayController into
 * the DroneViewModel. It then collects the view model's state flows inside the composition and
 * passes them, with the receiver, to DroneScreen. The settings action switches the view model's
 * navigation before the panel opens, so the first frame already shows that screen. Map panning and
 * KML export are helpers: export runs on a worker thread and reports back through toasts posted to
 * the main looper.
 */
package com.galdetix.android.droneid

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy

import talvator.dars.AircraftSnapshot
import talvator.dars.DetectionSession
import talvator.dars.DroneViewModel
import talvator.dars.KmlExporter
import talvator.dars.ReplayController

import com.galdetix.android.dropdown.DropDown
import com.galdetix.android.dropdown.DropDownReceiver
import com.galdetix.android.maps.MapView
import com.galdetix.coremap.log.Log
import com.galdetix.coremap.maps.coords.GeoPoint

import java.io.File

/**
 * The view model and replay controller outlive each ComposeView, so every panel opened by a new
 * intent is bound to the same shared state.
 */
class DroneIDDropDownReceiver(
    view: MapView?, private val pluginContext: Context,
    val viewModel: DroneViewModel,
    val replayManager: ReplayController,
) : DropDownReceiver(view), DropDown.OnStateListener {
    // Plugin context whose application context is the host's
    private class HostContextWrapper(
        val hostContext: Context,
        val pluginContext: Context,
    ) : ContextWrapper(pluginContext) {
        /**
         * Callers that ask for the application context get the host app's, while every other
         * lookup, such as resources, goes to the plugin context given to ContextWrapper as its
         * base.
         */
        override fun getApplicationContext(): Context = hostContext.applicationContext
    }

    override fun disposeImpl() {
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Intents without an action are dropped before any listener or view is created.
        val action = intent.action ?: return
        val self = this

        // This is registered on every received intent, including ones that show nothing, and each
        // callback goes through applyTimeRange to the view model.
        replayManager.progressListener = { currentMs, minMs, maxMs, isPlaying ->
            applyTimeRange(self, currentMs, minMs, maxMs, isPlaying)
        }

        // Wrap mapView context so the application context is the host's
        val hostContext = mapView.context
        // mapView.context supplies the host side of the wrapper; the plugin context stays the
        // base.
        val wrappedContext = HostContextWrapper(hostContext, pluginContext)

        val composeView =
            ComposeView(wrappedContext).apply {
                // The composition is disposed when the panel's view leaves the window, which stops
                // its flow collection after the panel closes.
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
                setContent {
                    // State holders rather than values are passed down, so DroneScreen recomposes
                    // whenever any of these flows emits.
                    val aircraft = viewModel.aircraft.collectAsState()
                    val center = viewModel.center.collectAsState()
                    val selectedAddress = viewModel.selectedAddress.collectAsState()
                    val navScreen = viewModel.nav.collectAsState()
                    val sessions = viewModel.sessions.collectAsState()
                    val selectedSession = viewModel.selectedSession.collectAsState()
                    val uiPage = viewModel.page.collectAsState()
                    // remember keeps a single File across recompositions instead of building a new
                    // one each frame.
                    val appStorage = remember {
                        File(Environment.getExternalStorageDirectory(), "atak/dars")
                    }

                    // The panel uses this fixed dark scheme whatever the device theme is.
                    val darkColorScheme =
                        darkColorScheme(
                            primary = Color(0xFF00FF41),
                            onPrimary = Color(0xFF020101),
                            primaryContainer = Color(0xFF020101),
                            onPrimaryContainer = Color(0xFFFFFFFF),
                            secondary = Color(0xFF888888),
                            onSecondary = Color(0xFFFFFFFF),
                            background = Color(0xFF020101),
                            onBackground = Color(0xFFFFFFFF),
                            surface = Color(0xFF020101),
                            onSurface = Color(0xFFFFFFFF),
                            surfaceVariant = Color(0xFF0D0D0D),
                            onSurfaceVariant = Color(0xFFAAAAAA),
                            outline = Color(0xFF2A2A2A),
                            outlineVariant = Color(0xFF3A3A3A),
                        )
                    MaterialTheme(
                        colorScheme = darkColorScheme,
                        content = {
                            DroneScreen(
                                self,
                                appStorage,
                                aircraft,
                                navScreen,
                                center,
                                uiPage,
                                selectedAddress,
                                sessions,
                                selectedSession,
                            )
                        },
                    )
                }
            }

        // Handle nav intent - set to SETTINGS before showing
        if (action == ACTION_SHOW_SETTINGS) {
            // This runs before showDropDown, so the first composition already reads the settings
            // page.
            viewModel.openSettings()
        }

        if (action == ACTION_SHOW_PLUGIN || action == ACTION_SHOW_SETTINGS) {
            Log.d(TAG, "showing plugin drop down")
            // Passing this as the state listener routes panel events to the empty callbacks below.
            showDropDown(composeView, HALF_WIDTH, FULL_HEIGHT, FULL_WIDTH, HALF_HEIGHT, false, this)
        }
    }

    override fun onDropDownSelectionRemoved() {
    }

    override fun onDropDownVisible(v: Boolean) {
    }

    override fun onDropDownSizeChanged(
        width: Double,
        height: Double,
    ) {
    }

    override fun onDropDownClose() {
    }

    fun panToTrack(
        list: List<AircraftSnapshot>,
        id: Long,
    ) {
        // The snapshot is matched by macAddressValue, and the method returns quietly if no
        // snapshot matches or the snapshot has no location.
        val snapshot = list.find { it.macAddressValue == id } ?: return
        val location = snapshot.locationData ?: return
        // A zero on either axis counts as no position, so the pan is skipped.
        if (location.latitude != 0.0 &&
            location.longitude != 0.0
        ) {
            try {
                mapView?.mapController?.panTo(
                    GeoPoint(location.latitude, location.longitude),
                    true,
                )
            } catch (e: Exception) {
                // A failed pan is only logged and never reaches the UI.
                Log.w(TAG, "Failed to center map: ${e.message}")
            }
        }
    }

    fun startKmlExport(session: DetectionSession) {
        // The file I/O runs off the main thread, and the thread is not joined, so the caller
        // returns at once.
        Thread {
            doKmlExport(session, this)
        }.start()
    }

    companion object {
        const val ACTION_SHOW_PLUGIN: String = "com.galdetix.android.droneid.SHOW_PLUGIN"

        const val ACTION_SHOW_SETTINGS: String = "com.galdetix.android.droneid.SHOW_SETTINGS"

        private val TAG = DroneIDDropDownReceiver::class.java.simpleName
        /**
         * This is a public read-only accessor for the private log tag.
         */
        val tag: String get() = TAG

        private fun doKmlExport(session: DetectionSession, receiver: DroneIDDropDownReceiver) {
            try {
                val dir = File(Environment.getExternalStorageDirectory(), "atak/export")
                // writeSessionKml returns the written File, and its name appears in the success
                // toast.
                val kmlFile = KmlExporter.writeSessionKml(session, dir)
                // Toasts must be shown on the main thread, so both the success and failure paths
                // post through a main-looper Handler.
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    val ctx = receiver.mapView.context
                    Toast.makeText(ctx, "KML exported: ${kmlFile.name}", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                // Any exception, such as a failure to create the directory or write the file, is
                // logged and shown in a short toast with its message.
                Log.e(TAG, "Session KML export failed: ${e.message}")
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    Toast.makeText(receiver.mapView.context, "Export failed: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }

        private fun applyTimeRange(
            receiver: DroneIDDropDownReceiver,
            currentMs: Long,
            minMs: Long,
            maxMs: Long,
            isPlaying: Boolean,
        ) {
            // The four progress values reach the view model unchanged.
            receiver.viewModel.updateReplay(currentMs, minMs, maxMs, isPlaying)
        }
    }
}
