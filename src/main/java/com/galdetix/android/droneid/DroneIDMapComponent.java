/*
 * Runs the DroneID plugin inside the map. onCreate builds the registries, the map and zone
 * managers, and a ScanResultSink whose listener sends every detection to onNewAircraft or
 * updateAircraft. It then starts the radio scanners, UI receivers, DJI output and a one-second
 * main-looper loop. Each detection passes through CSV logging, an FAA lookup and then an FCC
 * lookup, own-aircraft filtering, a map update and CoT emission, and new aircraft also get a
 * delayed alert. The sink's aircraft map is the shared state: the loop prunes it after ten silent
 * seconds and it feeds the view model and zone checks. A static instance lets the static setters
 * pause or resume scanning.
 */
package com.galdetix.android.droneid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import atak.core.ao;

import talvator.dars.AircraftObject;
import talvator.dars.AudioAlerts;
import talvator.dars.BasicIdMessage;
import talvator.dars.BleDarsScanner;
import talvator.dars.CotSanitizer;
import talvator.dars.ZoneManager;
import talvator.dars.AdvertSettings;
import talvator.dars.DarsPreferenceFragment;
import talvator.dars.DjiFeedOverlay;
import talvator.dars.DjiOwnAircraftTracker;
import talvator.dars.DarsSettingsStore;
import talvator.dars.DroneIdCsvLogger;
import talvator.dars.DroneIconset;
import talvator.dars.DroneMapManager;
import talvator.dars.DroneMenuFactory;
import talvator.dars.DronePermissions;
import talvator.dars.DroneViewModel;
import talvator.dars.FaaRegistryData;
import talvator.dars.FaaRegistryService;
import talvator.dars.FccEquipmentData;
import talvator.dars.FccEquipmentLookup;
import talvator.dars.FriendlyDroneChecker;
import talvator.dars.LabelCotSync;
import talvator.dars.PluginPrefs;
import talvator.dars.RemoteIdCotConverter;
import talvator.dars.ReplayController;
import talvator.dars.ScanResultSink;
import talvator.dars.UsbDarsScanner;
import talvator.dars.WifiBeaconScanner;
import talvator.dars.WifiNanScanner;

import com.galdetix.android.cot.CotMapComponent;
import com.galdetix.android.droneid.plugin.DroneIDResources;
import com.galdetix.android.dropdown.DropDownMapComponent;
import com.galdetix.android.ipc.AtakBroadcast;
import com.galdetix.android.maps.MapView;
import com.galdetix.android.menu.MapMenuReceiver;
import com.galdetix.android.util.af;
import com.galdetix.app.preferences.ToolsPreferenceFragment;
import com.galdetix.coremap.cot.event.CotEvent;
import com.galdetix.coremap.log.Log;
import com.galdetix.coremap.maps.coords.GeoPoint;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;

/**
 * Main map component for the DroneID plugin.
 * - BLE scanning
 * - WiFi Beacon scanning
 * - WiFi NaN scanning (Android 8.0+)
 * - USB scanning
 * - BLE-GATT link to an external DARS scanner
 * - FAA/FCC registry lookups for serial numbers
 */
public class DroneIDMapComponent extends DropDownMapComponent {

    private static final String TAG = "DroneID.MapComponent";

    /**
     * Delay between the end of one update tick and the start of the next, so ticks are at least
     * one second apart plus whatever time the tick itself takes.
     */
    private static final int UPDATE_INTERVAL_MS = 1000;

    private Context context;
    private MapView mapView;

    /**
     * Receives scanner output and owns the aircraft map keyed by address. Its listener is the only
     * path from the scanners into updateAircraft and onNewAircraft, and the update loop, alerts
     * and view model all read that same map.
     */
    private ScanResultSink dataManager;
    private DroneMapManager mapManager;
    
    // CUAS airspace zone detection
    private ZoneManager cuasZoneManager;
    
    // FAA registry integration
    private FaaRegistryService faaRegistry;
    
    // FCC equipment certification lookup
    private FccEquipmentLookup fccRegistry;
    
    // BLE scanner for DARS 0xFFF9 + Standard 0xFFFA
    private BleDarsScanner bleScanner;
    
    // WiFi Beacon scanner
    private WifiBeaconScanner wifiBeaconScanner;
    
    // WiFi NaN scanner (Neighbor Awareness Networking)
    private WifiNanScanner wifiNanScanner;
    
    // USB/DARS direct scanner (ESP32-C6 over OTG)
    private UsbDarsScanner usbScanner;

    // BLE-GATT scanner that connects to an external DARS scanner when present.
    private AdvertSettings gattScanner;

    // True once startScanners() has run, so resumeScanning() can restart
    // the existing scanners rather than re-init.
    private boolean scannersStarted;

    // Live scanning state, shown by the status overlay.
    private volatile boolean scanning;

    // Status HUD overlay.
    private DroneIDStatusWidget statusOverlay;

    // DJI feed output for detected drones.
    private DjiFeedOverlay trackOutput;

    // Identifies the user's own DJI aircraft so it can be kept off the map/CoT.
    private DjiOwnAircraftTracker pilot2Detector;

    // Main dropdown UI
    private DroneIDDropDownReceiver dropDownReceiver;
    private DroneViewModel viewModel;
    
    // CoT detail handler for ATAK integration
    private RemoteIdCotConverter cotDetailHandler;
    
    // Map menu factory
    private DroneMenuFactory mapMenuFactory;
    
    // Detection logger (CSV file writer)
    private DroneIdCsvLogger detectionLogger;

    // Flight replay overlay.
    private ReplayController replayController;

    /**
     * Main-looper handler created by startUpdateThread and null before then. onNewAircraft checks
     * that null to choose between a delayed alert and an immediate one.
     */
    private Handler handler;
    /**
     * Gate checked by every runnable posted to handler. Clearing it in onDestroyImpl stops the
     * loop even for work already queued, and postDroneAlert also returns early while it is false.
     */
    private boolean updateThreadActive = false;

    /**
     * Restarts the Bluetooth scans when the adapter is switched back on
     * while scanning is active.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        // Ignores every adapter state except STATE_ON. A missing extra reads as -1 and is dropped
        // the same way.
        @Override
        public void onReceive(Context ctx, Intent intent) {
            int state = intent.getIntExtra(android.bluetooth.BluetoothAdapter.EXTRA_STATE, -1);
            if (state != android.bluetooth.BluetoothAdapter.STATE_ON) return;
            // Only restart BT things while we're actively scanning.
            if (!scanning) return;
            Log.i(TAG, "Bluetooth back on \u2014 restarting Bluetooth scans");
            // Only the BLE and GATT scanners are restarted; the Wi-Fi and USB scanners are left
            // alone. Each restart has its own try, so a failure in one still lets the other run.
            try {
                if (bleScanner != null) {
                    // Stop and start again to get a fresh scan.
                    bleScanner.stopScanning();
                    bleScanner.startScanning();
                }
            } catch (Throwable err) {
                Log.w(TAG, "BLE restart: " + err.getMessage());
            }
            try {
                // GATT uses restartScan, whereas BLE above gets an explicit stop followed by a
                // start.
                if (gattScanner != null) gattScanner.restartScan();
            } catch (Throwable err) {
                Log.w(TAG, "GATT restart: " + err.getMessage());
            }
        }
    };
    
    /**
     * Order matters here. The sink and its seeded self location exist before startScanners, so
     * scanner callbacks have somewhere to land. The logger, own-aircraft tracker and feed output
     * are created later, which is why updateAircraft and onNewAircraft null-check them.
     */
    @Override
    public void onCreate(Context context, Intent intent, MapView view) {
        // Apply the plugin theme
        context.setTheme(DroneIDResources.StyleRes.TalvaTorTheme);
        
        // The plugin theme is applied to the context before the superclass onCreate runs.
        super.onCreate(context, intent, view);
        this.context = context;
        this.mapView = view;

        Log.d(TAG, "DroneID plugin starting initialization");

        // Check permissions first
        if (!DronePermissions.hasAllPermissions(context)) {
            // Missing permissions only log here. They are checked again below to decide whether
            // scanners start, and the rest of setup continues either way.
            Log.w(TAG, "Missing required permissions. Scanning will not start.");
            Log.w(TAG, "Missing: " + DronePermissions.getMissingPermissions(context));
        }

        // Initialize ViewModel
        viewModel = new DroneViewModel();
        Log.d(TAG, "ViewModel initialized");

        // Initialize map manager
        mapManager = new DroneMapManager(view);
        Log.d(TAG, "Map manager initialized");
        
        // Initialize CUAS zone manager
        cuasZoneManager = new ZoneManager(view);
        Log.d(TAG, "CUAS zone manager initialized");
        
        // Initialize FAA registry service
        faaRegistry = new FaaRegistryService(context);
        fccRegistry = new FccEquipmentLookup(context);
        Log.d(TAG, "FAA/FCC registry services initialized");

        // Initialize data manager with listener
        dataManager = new ScanResultSink(new ScanResultSink.Listener() {
            @Override
            public void onAircraftUpdated(AircraftObject aircraft) {
                updateAircraft(aircraft);
            }

            @Override
            public void onAircraftDetected(AircraftObject aircraft) {
                onNewAircraft(aircraft);
            }
        });
        // The spoof detector follows the stored spoofing_enabled preference, which is off when
        // unset; it is read once at start-up here.
        dataManager.getSpoofDetector().setEnabled(
                PluginPrefs.getPrefs(context)
                        .getBoolean(PluginPrefs.KEY_SPOOFING_ENABLED, false));

        // Set initial location from self marker
        GeoPoint loc = view.getSelfMarker().getPoint();
        // The sink's selfLocation is seeded from the self marker now. Each update tick then keeps
        // it current by writing latitude and longitude into this same Location object, which is
        // never replaced.
        dataManager.selfLocation = new Location("self");
        dataManager.selfLocation.setLatitude(loc.getLatitude());
        dataManager.selfLocation.setLongitude(loc.getLongitude());
        Log.d(TAG, "Data manager initialized");

        // Publish singleton
        instance = this;

        // Skip starting the scanners when the user has switched
        // scanning off.
        if (DronePermissions.hasAllPermissions(context)
                && PluginPrefs.getBooleanPref(
                        context, PluginPrefs.KEY_SCANNING_ON, true)) {
            // scanning_on defaults to true, so scanning starts whenever permissions are granted
            // and the user has not turned it off. setScanningEnabled writes the same key.
            startScanners();
        } else {
            // scannersStarted stays false on this path, so a later resumeScanning builds the
            // scanners through startScanners instead of restarting null fields.
            Log.i(TAG, "Scanning is switched off \u2014 scanners not started");
        }

        // Watch for Bluetooth coming back on so scanning resumes
        // automatically.
        try {
            // The receiver is registered on the context that resolveMapContext returns.
            // onDestroyImpl unregisters from the same resolved context, so the two calls must keep
            // matching.
            Context appCtx = PluginPrefs.resolveMapContext(context);
            appCtx.registerReceiver(bluetoothStateReceiver,
                    new IntentFilter(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED));
        } catch (Throwable t) {
            Log.w(TAG, "Bluetooth state receiver: " + t.getMessage());
        }

        // Status HUD overlay.
        statusOverlay = new DroneIDStatusWidget(view, this.context);
        // The first status uses the scanning flag set by startScanners, with zero aircraft; the
        // update loop refreshes it on every tick.
        statusOverlay.updateStatus(scanning, 0);

        // Start detection logging
        File logDir = new File(Environment.getExternalStorageDirectory(), "atak/dars");
        // Records go under atak/dars in external storage, and the writer is stopped in
        // onDestroyImpl.
        detectionLogger = new DroneIdCsvLogger(logDir);
        Log.d(TAG, "Detection logger started: " + logDir.getAbsolutePath());

        // Flight replay overlay.
        replayController = new ReplayController(view);
        // Replay progress is pushed into the view model. The lambda returns Unit.INSTANCE because
        // the listener expects a Kotlin Unit result.
        replayController.setProgressListener((currentMs, minMs, maxMs, isPlaying) -> {
            viewModel.updateReplay(currentMs, minMs, maxMs, isPlaying);
            return Unit.INSTANCE;
        });

        // Create dropdown receiver
        dropDownReceiver = new DroneIDDropDownReceiver(view, context,
                viewModel, replayController);

        // Register dropdown receiver
        AtakBroadcast.DocumentedIntentFilter filter =
                new AtakBroadcast.DocumentedIntentFilter();
        filter.addAction(DroneIDDropDownReceiver.ACTION_SHOW_PLUGIN);
        filter.addAction(DroneIDDropDownReceiver.ACTION_SHOW_SETTINGS);
        // These two actions open the dropdown. droneDetailReceiver rebroadcasts SHOW_PLUGIN to
        // reach it.
        registerDropDownReceiver(dropDownReceiver, filter);

        // Register CoT detail handler for ATAK integration
        cotDetailHandler = new RemoteIdCotConverter();
        // The handler is passed with the key remoteid to ao.a().a. onDestroyImpl passes this same
        // object to ao.a().a, so the field must keep the registered instance.
        ao.a().a("remoteid", cotDetailHandler);
        Log.d(TAG, "CoT detail handler registered");
        
        // Register drone icon set
        LabelCotSync.registerReceiver();
        DroneIconset.installIconsetAsync(context);
        
        // Register map menu factory for drone markers
        mapMenuFactory = new DroneMenuFactory(context);
        // Unregistered in onDestroyImpl through this same mapMenuFactory reference.
        MapMenuReceiver.getInstance().registerMapMenuFactory(mapMenuFactory);
        Log.d(TAG, "Drone menu factory registered");
        
        // Register drone detail receiver (for map menu "Details" action)
        AtakBroadcast.DocumentedIntentFilter detailFilter = new AtakBroadcast.DocumentedIntentFilter();
        detailFilter.addAction("com.galdetix.android.droneid.SHOW_DRONE_DETAIL");
        // Registered through AtakBroadcast rather than the Android context, and removed the same
        // way in onDestroyImpl.
        AtakBroadcast.getInstance().registerReceiver(droneDetailReceiver, detailFilter);
        
        // Register D.A.R.S. preference fragment
        try {
            // Registered under the key darsPreference, which onDestroyImpl passes to unregister. A
            // failure here only logs, so start-up continues.
            ToolsPreferenceFragment.register(
                new ToolsPreferenceFragment.ToolPreference(
                    "D.A.R.S. Preferences",
                    "Open the D.A.R.S. settings",
                    "darsPreference", // key
                    context.getResources().getDrawable(DroneIDResources.DrawableRes.ic_launcher, null), 
                    new DarsPreferenceFragment(context)
                )
            );
            Log.d(TAG, "DARS preference fragment registered");
        } catch (Throwable t) {
            Log.w(TAG, "Failed to register preference fragment: " + t.getMessage());
        }

        // Create the own-aircraft tracker before the feed output, which uses it.
        pilot2Detector = new DjiOwnAircraftTracker(view, mapManager.getOverlayGroup(), context);
        // The tracker is handed to the DJI Pilot server before the server starts below. At
        // teardown it is detached before the server stops.
        DarsSettingsStore.getInstance().setOsdListener(pilot2Detector);

        // DJI feed output.
        trackOutput = new DjiFeedOverlay(view, mapManager.getOverlayGroup(), context, pilot2Detector);

        // Start the DJI Pilot 2 output.
        try {
            // A failure to start is logged and initialization carries on, so the plugin runs
            // without DJI output.
            DarsSettingsStore.getInstance().start(this.context);
        } catch (Throwable t) {
            Log.w(TAG, "DJI Pilot 2 output failed to start: " + t.getMessage());
        }

        // Start update thread
        startUpdateThread();

        Log.d(TAG, "DroneID plugin initialization complete");
    }

    /**
     * updateThreadActive is cleared first so that the loop, any delayed alert and the stale-marker
     * runnables stop touching objects disposed further down. Handler callbacks are removed before
     * the scanners stop.
     */
    @Override
    protected void onDestroyImpl(Context context, MapView view) {
        Log.d(TAG, "DroneID plugin shutting down");
        updateThreadActive = false;

        // Tear down the status overlay.
        scanning = false;
        // scanning is cleared so that isScanning reads false and the Bluetooth receiver ignores
        // any late STATE_ON.
        if (statusOverlay != null) {
            statusOverlay.detach();
            statusOverlay = null;
        }
        // Unregistering throws if the registration in onCreate failed, and the empty catch covers
        // that case.
        try {
            PluginPrefs.resolveMapContext(context)
                    .unregisterReceiver(bluetoothStateReceiver);
        } catch (Throwable ignored) { /* never registered */ }
        // Clears the static handle only if it still points at this object, so a newer component
        // published meanwhile is kept.
        if (instance == this) instance = null;

        if (handler != null) {
            // Passing null removes every pending callback and message, including the next tick and
            // any delayed alerts.
            handler.removeCallbacksAndMessages(null);
        }

        // Each stop is null-guarded because a scanner whose constructor threw, or that was never
        // created, is still null.
        if (bleScanner != null) {
            bleScanner.stopScanning();
        }
        
        if (wifiBeaconScanner != null) {
            wifiBeaconScanner.stopScanning();
        }
        
        if (wifiNanScanner != null) {
            wifiNanScanner.stopScanning();
        }
        
        if (usbScanner != null) {
            usbScanner.stopScanning();
        }

        if (gattScanner != null) {
            gattScanner.stopScanning();
        }
        
        // Detach the own-aircraft tracker from the DJI Pilot 2 server.
        try {
            // The tracker is detached from the server before the server stops and before the
            // tracker itself shuts down.
            DarsSettingsStore.getInstance().setOsdListener(null);
        } catch (Throwable ignored) {
            // no engine
        }

        // Stop the DJI Pilot 2 output.
        try {
            DarsSettingsStore.getInstance().stop();
        } catch (Throwable ignored) {
            // not started
        }

        if (pilot2Detector != null) {
            try { pilot2Detector.shutdown(); } catch (Throwable ignored) { }
        }

        if (trackOutput != null) {
            try { trackOutput.dispose(); } catch (Throwable ignored) { }
        }

        if (mapManager != null) {
            mapManager.dispose();
        }
        
        if (cuasZoneManager != null) {
            cuasZoneManager.dispose();
        }
        
        if (faaRegistry != null) {
            faaRegistry.shutdown();
        }
        
        if (fccRegistry != null) {
            fccRegistry.shutdown();
        }
        
        if (cotDetailHandler != null) {
            // Passes the same handler object that onCreate registered under remoteid.
            ao.a().a(cotDetailHandler);
        }
        
        if (mapMenuFactory != null) {
            // LabelCotSync.unregisterReceiver runs only inside this branch, so it depends on the menu
            // factory having been created.
            MapMenuReceiver.getInstance().unregisterMapMenuFactory(mapMenuFactory);
                        
            // Unregister drone icon set
            LabelCotSync.unregisterReceiver();
        }
        
        AtakBroadcast.getInstance().unregisterReceiver(droneDetailReceiver);
        
        // Unregister D.A.R.S. preference fragment
        try {
            ToolsPreferenceFragment.unregister("darsPreference");
        } catch (Throwable t) {
            Log.w(TAG, "Failed to unregister preference fragment: " + t.getMessage());
        }
        
        // Stop detection logging
        if (detectionLogger != null) {
            // Ends the CSV writer that onCreate started.
            detectionLogger.stopWriter();
        }

        if (replayController != null) {
            replayController.dispose();
        }
        
        // The superclass teardown runs last, after every plugin resource is released.
        super.onDestroyImpl(context, view);
        Log.d(TAG, "DroneID plugin shutdown complete");
    }

    /**
     * Starts BLE, WiFi, USB and GATT scanners.
     */
    private void startScanners() {
        // Both flags are set before any scanner starts. scannersStarted is set even when every
        // constructor below throws, in which case resumeScanning restarts only the scanners that
        // exist.
        scannersStarted = true;
        scanning = true;
        try {
            // Initialize BLE Scanner
            try {
                // Each scanner has its own try, so one missing radio leaves the rest running. A
                // scanner whose constructor throws stays null.
                bleScanner = new BleDarsScanner(context, dataManager);
                bleScanner.startScanning();
                Log.d(TAG, "Bluetooth scanner started (DARS 0xFFF9 + standard 0xFFFA)");
            } catch (Throwable t) {
                Log.w(TAG, "Bluetooth scanner unavailable: " + t.getMessage());
            }
            
            // Initialize WiFi Beacon Scanner
            try {
                wifiBeaconScanner = new WifiBeaconScanner(context, dataManager, null);
                wifiBeaconScanner.startScanning();
                Log.d(TAG, "WiFi Beacon scanner started");
            } catch (Throwable t) {
                Log.w(TAG, "WiFi Beacon scanner unavailable: " + t.getMessage());
            }
            
            // Initialize WiFi NaN Scanner (Android 8.0+)
            try {
                // The NaN scanner is built only on API 26 or later; below that the field stays
                // null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    wifiNanScanner = new WifiNanScanner(context, dataManager, null);
                    wifiNanScanner.startScanning();
                    Log.d(TAG, "WiFi NaN scanner started");
                } else {
                    Log.d(TAG, "WiFi NaN needs Android 8.0+");
                }
            } catch (Throwable t) {
                Log.d(TAG, "WiFi NaN not supported on this device: " + t.getMessage());
            }
            
            // Initialize USB Scanner (activates when ESP32-C6 device attached)
            if (PluginPrefs.getPrefs(context).getBoolean(PluginPrefs.KEY_USB_ENABLED, true)) {
                // usb_enabled defaults to true. When it is false the USB scanner is never created,
                // and resumeScanning will not create it later either.
                try {
                    usbScanner = new UsbDarsScanner(context, dataManager);
                    usbScanner.startScanning();
                    Log.d(TAG, "USB/DARS scanner started (activates when ESP32-C6 attached)");
                } catch (Throwable t) {
                    Log.d(TAG, "USB scanner unavailable: " + t.getMessage());
                }
            }

            // gatt_enabled defaults to true. When it is false gattScanner stays null, so the
            // Bluetooth receiver, pause and resume all skip it.
            if (PluginPrefs.getPrefs(context).getBoolean(PluginPrefs.KEY_GATT_ENABLED, true)) {
                // BLE-GATT scanner: connects to an external DARS scanner
                // when one is present.
                try {
                    gattScanner = new AdvertSettings(context, dataManager);
                    gattScanner.startScanning();
                    Log.d(TAG, "DARS GATT scanner started (connects to external DARS scanner when present)");
                } catch (Throwable t) {
                    Log.d(TAG, "DARS GATT scanner unavailable: " + t.getMessage());
                }
            }
            
        } catch (Exception e) {
            // Catches Exception from anything outside the per-scanner blocks, which already catch
            // Throwable themselves.
            Log.e(TAG, "Error initializing scanners", e);
        }
    }

    /**
     * True while the scanners are running. Static so callers can read
     * the live state without holding the instance.
     */
    public static boolean isScanning() {
        // Reads the volatile handle once, so the null check and the field read use the same object
        // even if onDestroyImpl clears the handle between them.
        DroneIDMapComponent inst = instance;
        return inst != null && inst.scanning;
    }

    private int aircraftCount() {
        // Returns zero before the sink exists.
        return dataManager == null ? 0 : dataManager.getAircraftMap().size();
    }

    /**
     * Updates an existing aircraft with new data.
     */
    private void updateAircraft(AircraftObject aircraft) {
        // Log updated aircraft (with sampling to avoid spam)
        if (Math.random() < 0.1) {
            // A Math.random value below 0.1 logs roughly one update in ten; new aircraft are
            // always logged in onNewAircraft.
            logAircraft(aircraft, "UPDATE");
        }
        
        // Forward every update to the CSV detection logger
        if (detectionLogger != null) {
            // Unlike the sampled log line above, every update is recorded here.
            detectionLogger.logDroneRecord(aircraft);
        }
        
        // Check if we need to query FAA registry (for serial numbers)
        if (aircraft.getFaaRecord() == null) {
            // Runs on every update until a successful FAA lookup attaches a record. Aircraft
            // without a serial-number ID only log and return.
            queryFaaRegistry(aircraft);
        }

        // Keep the user's own DJI aircraft off the map and CoT bus.
        if (filterPilot2Aircraft(aircraft)) {
            // The own-aircraft filter runs after logging and lookup. The user's aircraft therefore
            // still reaches the CSV and stays in the sink's map, but it is taken off the map and
            // out of the feed output.
            return;
        }


        // Update map
        mapManager.updateDrone(aircraft);

        // Re-emit CoT for the live update.
        broadcastCot(aircraft);
    }

    /**
     * Called when a new aircraft is detected.
     */
    private void onNewAircraft(AircraftObject aircraft) {
        // Follows the same steps as updateAircraft, but with full logging, an unconditional FAA
        // lookup, a view model refresh and a new-aircraft alert.
        Log.d(TAG, "New aircraft detected: " + aircraft.getAddress());
        
        // Log aircraft details (including location data)
        logAircraft(aircraft, "NEW");
        
        // Forward to the CSV detection logger
        if (detectionLogger != null) {
            detectionLogger.logDroneRecord(aircraft);
        }
        
        // Try to query FAA registry for this new aircraft
        queryFaaRegistry(aircraft);

        // Never add the user's own DJI aircraft to the map / CoT bus.
        if (filterPilot2Aircraft(aircraft)) {
            // The view model is still refreshed for a filtered aircraft, because it is built from
            // the sink's whole map, which still holds that aircraft.
            refreshViewModel();
            return;
        }

        // Add to map
        mapManager.updateDrone(aircraft);
        
        // Send CoT
        broadcastCot(aircraft);
        
        // Update ViewModel
        refreshViewModel();
        
        // Show notification with slight delay for information gathering
        // This allows basic ID to arrive before we alert the user
        if (handler != null) {
            // Before startUpdateThread the handler is null, so postDroneAlert runs at once and
            // then returns at its updateThreadActive check.
            handler.postDelayed(() -> postDroneAlert(aircraft), ALERT_DELAY_MS);
        } else {
            postDroneAlert(aircraft);
        }
    }
    
    /**
     * A 2000 ms delay gives later messages, such as basic ID, time to arrive before the alert
     * reads the aircraft's name.
     */
    private static final long ALERT_DELAY_MS = 2000; // 2 second delay for information gathering
    
    /**
     * Posts drone detection alert after information gathering delay.
     * Re-checks drone still exists before alerting.
     */
    private void postDroneAlert(AircraftObject aircraft) {
        if (!updateThreadActive) return;
        
        // Re-check drone still exists (may have timed out or been removed)
        if (dataManager == null || dataManager.getAircraftMap().get(aircraft.getAddress()) != aircraft) {
            // This is an identity test, not just a key check. An aircraft removed and later
            // re-detected under the same address is a different object, so this earlier alert is
            // dropped.
            return;
        }

        String mac = aircraft.getIdentityString();

        // The user's own aircraft shouldn't raise a "new drone" notification either.
        if (pilot2Detector != null && pilot2Detector.shouldHideDuplicate(aircraft)) {
            // Uses the same shouldHideDuplicate test as filterPilot2Aircraft, so an aircraft
            // matched only during the 2 s delay is also suppressed.
            Log.d(TAG, "Suppressing alert for the Pilot 2 aircraft: " + mac);
            return;
        }

        // Suppress the alert for a known-friendly drone.
        if (mac != null && FriendlyDroneChecker.isFriendly(context, mac)) {
            // The friendly check needs a non-null MAC; with a null MAC it is skipped and the alert
            // goes ahead.
            Log.d(TAG, "Suppressing alert for friendly drone: " + mac);
            return;
        }
        
        // Play alert sound if enabled
        AudioAlerts.playDetectionAlert(context);
        
        // Post notification with vibration
        try {
            // Keeps the low 31 bits of the address so the id is never negative. For example,
            // 0x180000005 masks to 5, and addresses that share those 31 bits share an id.
            int notificationId = (int) (aircraft.getAddress() & 0x7FFFFFFF);
            // The same name is used both as the text and inside the Remote ID subtitle.
            String title = displayName(aircraft);
            String subtitle = "Remote ID: " + title;
            af.a().a(
                notificationId,        // notification id
                com.galdetix.app.m.h.team_human,   // icon
                "New Drone Detected",  // title
                title,                // text
                subtitle,
                new Intent(DroneIDDropDownReceiver.ACTION_SHOW_PLUGIN),      // intent on tap
                true                   // vibrate
            );
        } catch (Exception e) {
            // Only Exception is caught here, unlike the Throwable catches used elsewhere in this
            // class.
            Log.w(TAG, "Failed to post notification: " + e.getMessage());
        }
    }

    /**
     * Query FAA registry for aircraft configuration.
     * Only queries for serial numbers.
     */
    private void queryFaaRegistry(final AircraftObject aircraft) {
        // Only serial-number IDs are looked up. A null basic ID or any other ID type logs and
        // returns.
        BasicIdMessage basicId = aircraft.getIdentifier();
        if (basicId != null && 
            basicId.getIdType() == BasicIdMessage.IdType.Serial_Number) {
            
            // A null from getValidIdentifier also ends the query, without logging.
            String serialNumber = AircraftObject.getValidIdentifier(basicId);
            if (serialNumber == null) {
                return;
            }
            
            Log.d(TAG, "Querying FAA registry for serial: " + serialNumber);
            
            // Results arrive only through the callback, which updates the same aircraft object
            // captured here.
            faaRegistry.lookup(serialNumber, new FaaRegistryService.LookupCallback() {
                @Override
                public void onResult(FaaRegistryData faaData) {
                    Log.d(TAG, "FAA lookup success: " + faaData.getDisplayName());
                    
                    // Attach the FAA record to aircraft
                    aircraft.setFaaRecord(faaData);
                    
                    // Update map to show new info
                    mapManager.updateDrone(aircraft);
                    
                    // Update ViewModel
                    refreshViewModel();
                    
                    // Query FCC registry if we have an FCC id
                    String fccId = faaData.getFccId();
                    // The FCC lookup is chained inside FAA success and runs only for a non-blank
                    // FCC id, so no FAA record means no FCC data.
                    if (fccId != null && !fccId.trim().isEmpty()) {
                        // FCC data is stored with setFccEquipment, and only the view model is refreshed,
                        // not the map marker.
                        fccRegistry.lookup(fccId, new FccEquipmentLookup.LookupCallback() {
                            @Override
                            public void onResult(FccEquipmentData fccData) {
                                Log.d(TAG, "FCC lookup success: " + fccData.getDescription());
                                
                                // Update aircraft with FCC data
                                aircraft.setFccEquipment(fccData);
                                
                                // Update ViewModel again
                                refreshViewModel();
                            }
                            
                            @Override
                            public void onError(String error) {
                                Log.d(TAG, "FCC lookup skipped: " + error);
                            }
                        });
                    }
                }
                
                @Override
                public void onError(String error) {
                    // A failure only logs. Config stays null, so the next update for this aircraft
                    // tries the lookup again.
                    Log.d(TAG, "FAA lookup failed: " + error);
                }
            });
        } else {
            Log.d(TAG, "No serial number available for FAA lookup");
        }
    }

    /**
     * Periodic update thread to refresh map and remove stale aircraft.
     */
    private void startUpdateThread() {
        // The flag is set before anything is posted, because every runnable checks it first.
        updateThreadActive = true;

        // Everything posted here runs on the main thread, so the tick, the stale-marker runs and
        // delayed alerts never overlap one another.
        handler = new Handler(Looper.getMainLooper());

        // This single self-rescheduling runnable is the whole loop: it is posted at once and then
        // re-posts itself.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!updateThreadActive) return;

                try {
                    // Update home location from current self marker
                    GeoPoint loc = mapView.getSelfMarker().getPoint();
                    // Copies the self marker position into the sink's Location in place on each
                    // tick.
                    if (dataManager.selfLocation != null) {
                        dataManager.selfLocation.setLatitude(loc.getLatitude());
                        dataManager.selfLocation.setLongitude(loc.getLongitude());
                    }

                    // Update ViewModel
                    refreshViewModel();

                    // Remove stale aircraft
                    removeStaleAircraft();
                    
                    // Refresh the status overlay
                    if (statusOverlay != null) {
                        // The overlay count is taken after removeStaleAircraft, whereas the view
                        // model above was refreshed before it, so the view model can lag by one
                        // tick.
                        statusOverlay.updateStatus(scanning, aircraftCount());
                    }

                    if (trackOutput != null) {
                        trackOutput.refresh();
                    }

                    // Purge stale entries from the own-aircraft tracker.
                    if (pilot2Detector != null) {
                        pilot2Detector.purgeStale();
                    }
                    
                    // Update CUAS airspace zone
                    if (cuasZoneManager != null) {
                        cuasZoneManager.updateSelfZone();
                        
                        // Check drones against CUAS zone, skipping the user's own drone.
                        List<AircraftObject> dronesToCheck = new ArrayList<>();
                        // The user's own aircraft are left out using the same shouldHideDuplicate
                        // test as elsewhere, and the list is rebuilt on every tick.
                        for (AircraftObject aircraft : dataManager.getAircraftMap().values()) {
                            if (pilot2Detector != null
                                    && pilot2Detector.shouldHideDuplicate(aircraft)) {
                                continue;
                            }
                            dronesToCheck.add(aircraft);
                        }
                        cuasZoneManager.checkDrones(dronesToCheck);
                    }
                } catch (Exception e) {
                    // Any exception is logged and the tick still reschedules, so one bad tick does
                    // not stop the loop.
                    Log.e(TAG, "Error in update thread", e);
                }

                // Schedule next update
                if (updateThreadActive) {
                    // The next tick is scheduled after this one finishes, so slow ticks stretch
                    // the period.
                    handler.postDelayed(this, UPDATE_INTERVAL_MS);
                }
            }
        });

        // Stale-marker cleanup, once after 5 seconds and once after 30 seconds
        handler.postDelayed(() -> {
            // Two one-shot cleanups, at 5 s and 30 s after start; they do not repeat.
            if (updateThreadActive) mapManager.removeStaleMarkers();
        }, 5000);
        
        handler.postDelayed(() -> {
            if (updateThreadActive) mapManager.removeStaleMarkers();
        }, 30000);

        Log.d(TAG, "Update thread started");
    }

    /**
     * Keeps the user's own DJI aircraft off the map and the feed output.
     *
     * @return true if the aircraft must NOT proceed.
     */
    private boolean filterPilot2Aircraft(AircraftObject aircraft) {
        // Returns false with no side effects when no tracker exists or the aircraft is not the
        // user's own.
        if (pilot2Detector == null || !pilot2Detector.shouldHideDuplicate(aircraft)) {
            return false;
        }
        long address = aircraft.getAddress();
        // Each time the aircraft is filtered, its marker is forgotten and the feed is told it was
        // removed; the sink's map entry is left in place.
        if (mapManager.hasDrone(address)) mapManager.forgetDrone(address);
        if (trackOutput != null) trackOutput.onDroneRemoved(address);
        return true;
    }

    /**
     * Remove aircraft that haven't been seen in the last ten seconds.
     */
    private void removeStaleAircraft() {
        // The timestamp of each aircraft's connection record is compared with System.currentTimeMillis.
        long now = System.currentTimeMillis();
        ConcurrentHashMap<Long, AircraftObject> aircraft = dataManager.getAircraftMap();

        // Removing entries while iterating a ConcurrentHashMap key set is allowed and does not
        // throw ConcurrentModificationException.
        for (Long address : aircraft.keySet()) {
            AircraftObject ac = aircraft.get(address);
            // Aircraft with no state yet are never timed out here.
            if (ac != null && ac.getConnection() != null) {
                // Anything older than 10000 ms is stale. A state stamped at 1000 is removed when
                // now is 11001 but kept when now is 11000.
                if (now - ac.getConnection().timestamp > 10000L) {
                    // The map marker, feed entry, sink entry and spoof detector state are all
                    // dropped together.
                    mapManager.forgetDrone(address);
                    if (trackOutput != null) trackOutput.onDroneRemoved(address);
                    aircraft.remove(address);
                    dataManager.getSpoofDetector().forget(address);
                    Log.d(TAG, "Removed stale aircraft: " + address);
                }
            }
        }
    }

    /**
     * Resume scanning that was paused by the in-app switch.
     * Safe to call when scanners are already running (no-op).
     */
    private void resumeScanning() {
        // Returns at once when already scanning, which makes repeated calls harmless.
        if (scanning) return;
        if (!DronePermissions.hasAllPermissions(context)) {
            Log.w(TAG, "Scanning not resumed: missing permissions");
            return;
        }
        // If scanning was skipped at start-up, the scanners are built here; startScanners sets
        // both flags itself.
        if (!scannersStarted) {
            // Scanners never started yet — actually init.
            startScanners();
            return;
        }
        scanning = true;
        // Each wrapped individually so a single broken radio doesn't
        // kill resume for the others.
        try { if (bleScanner      != null) bleScanner.startScanning();      } catch (Throwable ignored) {}
        // Only scanners created by startScanners are restarted. Those that failed or were disabled
        // by preference stay absent.
        try { if (wifiBeaconScanner != null) wifiBeaconScanner.startScanning(); } catch (Throwable ignored) {}
        try { if (wifiNanScanner  != null) wifiNanScanner.startScanning();  } catch (Throwable ignored) {}
        try { if (usbScanner      != null) usbScanner.startScanning();     } catch (Throwable ignored) {}
        try { if (gattScanner     != null) gattScanner.startScanning();    } catch (Throwable ignored) {}
        Log.i(TAG, "Scanning resumed");
    }

    /**
     * UI-friendly toggle. Stores the preference and resumes/pauses
     * the scanners.
     */
    public static void setScanningEnabled(Context ctx, boolean on) {
        // The preference is written first, even with no live component, so the next onCreate
        // honours it.
        PluginPrefs.getPrefs(ctx)
            .edit().putBoolean(PluginPrefs.KEY_SCANNING_ON, on).apply();
        DroneIDMapComponent inst = instance;
        if (inst == null) return;
        // resumeScanning and pauseScanning check their own flags, so repeating the same value has
        // no further effect.
        if (on) inst.resumeScanning();
        else    inst.pauseScanning();
        // The overlay is refreshed at once rather than waiting for the next tick.
        if (inst.statusOverlay != null) {
            inst.statusOverlay.updateStatus(inst.scanning, inst.aircraftCount());
        }
    }

    /**
     * Stores the status overlay preference and refreshes the overlay.
     * Scanning is unaffected.
     */
    public static void setStatusOverlayEnabled(Context ctx, boolean on) {
        // Writes status_overlay, then pushes a refresh with the current scanning state and
        // aircraft count.
        PluginPrefs.getPrefs(ctx)
            .edit().putBoolean(PluginPrefs.KEY_STATUS_OVERLAY, on).apply();
        DroneIDMapComponent inst = instance;
        if (inst != null && inst.statusOverlay != null) {
            inst.statusOverlay.updateStatus(inst.scanning, inst.aircraftCount());
        }
    }

    // Singleton handle so the static setters can reach the live map component.
    private static volatile DroneIDMapComponent instance;

    /**
     * Stop every scanner (Bluetooth, Wi-Fi Beacon, Wi-Fi NaN,
     * USB, DARS GATT). Safe to call repeatedly.
     */
    private void pauseScanning() {
        // The early return keeps repeated pauses from stopping the scanners twice.
        if (!scanning) return;
        // scanning is cleared before the scanners stop, so the Bluetooth receiver cannot restart
        // one mid-pause.
        scanning = false;
        try { if (bleScanner       != null) bleScanner.stopScanning();            } catch (Throwable ignored) {}
        try { if (wifiBeaconScanner != null) wifiBeaconScanner.stopScanning();  } catch (Throwable ignored) {}
        try { if (wifiNanScanner   != null) wifiNanScanner.stopScanning();    } catch (Throwable ignored) {}
        try { if (usbScanner       != null) usbScanner.stopScanning();         } catch (Throwable ignored) {}
        try { if (gattScanner      != null) gattScanner.stopScanning();       } catch (Throwable ignored) {}
        Log.i(TAG, "Scanning paused (Bluetooth, Wi-Fi, DARS scanner link)");
    }

    /**
     * Broadcast drone data as CoT, for aircraft shown on the map.
     */
    private void broadcastCot(AircraftObject aircraft) {
        // Only broadcast if aircraft is actually on the map
        if (mapManager.hasDrone(aircraft.getAddress())) {
            // Send to the feed output too.
            if (trackOutput != null) trackOutput.onDroneUpdate(aircraft);

            // Reached only for aircraft that the map manager holds, so an aircraft filtered as the
            // user's own is never sent as CoT or to the feed.
            try {
                // Send drone location CoT
                CotEvent droneEvent = CotSanitizer.buildDroneEvent(aircraft);
                // A null event from CotSanitizer is skipped without error.
                if (droneEvent != null) {
                    CotMapComponent.h().a(droneEvent);
                }
                
                // If we also have pilot location, send pilot CoT
                if (aircraft.getSystem() != null &&
                    aircraft.getSystem().getLatitude() != 0.0 &&
                    aircraft.getSystem().getLongitude() != 0.0) {
                    // A pilot event needs both operator coordinates to be non-zero, so an operator
                    // at exactly 0.0 latitude or longitude is never sent.
                    CotEvent pilotEvent = CotSanitizer.buildPilotEvent(aircraft);
                    if (pilotEvent != null) {
                        CotMapComponent.h().a(pilotEvent);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error broadcasting CoT", e);
            }
        }
    }

    /**
     * Refresh the ViewModel with current aircraft data.
     * Called whenever aircraft data updates.
     */
    private void refreshViewModel() {
        // Passes the sink's whole live map, including the user's own aircraft, and recentres on
        // the self marker.
        if (viewModel != null && dataManager != null) {
            viewModel.updateAircraft(dataManager.getAircraftMap());
            viewModel.setCenter(mapView.getSelfMarker().getPoint());
        }
    }
    
    /**
     * BroadcastReceiver for drone detail requests (from map menu "Details" action).
     * Selects the aircraft and shows the plugin.
     */
    private final BroadcastReceiver droneDetailReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // -1 is the not-present sentinel, so an address of -1 can never be selected.
            long mac = intent.getLongExtra("mac_address", -1);
            if (mac == -1) {
                return;
            }
            // The aircraft is selected before SHOW_PLUGIN is sent, so the dropdown opens on it.
            viewModel.select(mac);
            AtakBroadcast.getInstance().sendBroadcast(new Intent(DroneIDDropDownReceiver.ACTION_SHOW_PLUGIN));
        }
    };

    /**
     * Returns a display name, falling back to a MAC-derived label.
     */
    private String displayName(AircraftObject aircraft) {
        // Falls back to the uppercase hex address; for example, 0xabc123 gives Drone-ABC123.
        String mac = aircraft.getIdentityString();
        if (mac != null) return mac;
        return "Drone-" + Long.toHexString(aircraft.getAddress()).toUpperCase(Locale.US);
    }

    /**
     * Log aircraft data to logcat for debugging.
     * @param aircraft The aircraft to log
     * @param event The type of event (NEW, UPDATE)
     */
    private void logAircraft(AircraftObject aircraft, String event) {
        Log.d(TAG, "========== " + event + " AIRCRAFT ==========");
        Log.d(TAG, "MAC: " + Long.toHexString(aircraft.getAddress()).toUpperCase(Locale.US));
        
        // Connection info
        if (aircraft.getConnection() != null) {
            Log.d(TAG, "Connection - RSSI: " + aircraft.getConnection().rssi + " dBm, " +
                  "Transport: " + aircraft.getConnection().transport);
        }
        
        // Basic ID
        if (aircraft.getIdentifier1() != null) {
            // This logs getIdentifier1, while queryFaaRegistry reads getIdentifier.
            Log.d(TAG, "ID - Type: " + aircraft.getIdentifier1().getIdType() + ", " +
                  "UAS ID: " + aircraft.getIdentifier1().getUasId());
        }
        
        // Location data
        if (aircraft.getLocation() != null) {
            Log.d(TAG, "Location - Lat: " + aircraft.getLocation().getLatitude() + ", " +
                  "Lon: " + aircraft.getLocation().getLongitude() + ", " +
                  "Alt: " + aircraft.getLocation().getAltitude() + "m AGL, " +
                  "Speed: " + aircraft.getLocation().getSpeed() + " m/s");
        } else {
            // Missing location or operator data logs at warning level rather than debug.
            Log.w(TAG, "Location - NO LOCATION DATA RECEIVED");
        }
        
        // Operator location data
        if (aircraft.getSystem() != null) {
            Log.d(TAG, "System - Op Lat: " + aircraft.getSystem().getLatitude() + ", " +
                  "Op Lon: " + aircraft.getSystem().getLongitude());
        } else {
            Log.w(TAG, "System - NO OPERATOR DATA RECEIVED");
        }
        
        // Operator ID
        if (aircraft.getOperatorId() != null && aircraft.getOperatorId().getPayloadText() != null) {
            Log.d(TAG, "Operator ID: " + aircraft.getOperatorId().getPayloadText());
        }
        
        Log.d(TAG, "========================================");
    }
}
