/*
 * Places a status label on the ATAK map overlay and keeps its text and color in step with the
 * scanning state passed to updateStatus. The constructor builds and attaches the label once, and
 * detach removes it. Both later calls check statusLabel, which stays null if construction failed,
 * so a missing root widget or an SDK error leaves the widget inert instead of crashing the caller.
 * The scanning flag lives in DroneIDMapComponent, and the long-press listener only reads and flips
 * it.
 */
package com.galdetix.android.droneid;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.widget.Toast;

import talvator.dars.PluginPrefs;

import com.galdetix.android.ipc.AtakBroadcast;
import com.galdetix.android.maps.MapTextFormat;
import com.galdetix.android.maps.MapView;
import com.galdetix.android.widgets.ae;
import com.galdetix.android.widgets.q;
import com.galdetix.android.widgets.s;
import com.galdetix.android.widgets.y;
import com.galdetix.coremap.log.Log;

/**
 * Map-screen overlay button that shows D.A.R.S. scanning status and allows the
 * operator to toggle scanning without opening the plugin panel.
 *
 * <p>Thin ATAK SDK adapter.  The scanning state is read from and written to
 * {@link DroneIDMapComponent}; this class only builds the button widget and
 * keeps it in sync.
 *
 * <p>Tapping the button:
 * <ul>
 *   <li><em>on tap</em> — opens the plugin panel via broadcast</li>
 *   <li><em>long-press</em> — toggles scanning on/off</li>
 * </ul>
 */
final class DroneIDStatusWidget {
    private static final String LOG_TAG = "DroneID.StatusWidget";

    /**
     * ARGB colors: ACTIVE_COLOR is applied while scanning is on, and INACTIVE_COLOR while it is
     * off.
     */
    private static final int ACTIVE_COLOR   = 0xFF00FF41;
    private static final int INACTIVE_COLOR  = 0xFFFFC107;

    private final MapView mapView;
    private final Context context;
    private q overlayGroup;
    private ae statusLabel;
    /** Tracks the last-applied text so the label is only updated when something changes. */
    private String lastStatus = "";

    DroneIDStatusWidget(final MapView mapView, final Context context) {
        this.mapView = mapView;
        this.context = context;
        try {
            final y rootWidget = (y)
                    mapView.b("rootLayoutWidget");
            if (rootWidget == null) {
                // Nothing is attached here and statusLabel stays null, so updateStatus and detach
                // do nothing.
                return;
            }
            overlayGroup = rootWidget.g(5);
            statusLabel = new ae(
                    "",
                    new MapTextFormat(
                            Typeface.DEFAULT_BOLD, 14),
                    0x99000000
            );
            statusLabel.e("D.A.R.S. status");
            statusLabel.b(16f, 0f, 0f, 8f);
            statusLabel.a(10f, 6f, 10f, 6f);
            // The tap sends the same action string that DroneIDTool passes to its
            // AbstractPluginTool constructor.
            statusLabel.a(new s.b() {
                @Override
                public void onMapWidgetClick(s w,
                                             MotionEvent event) {
                    AtakBroadcast.a().a(
                            new Intent(DroneIDDropDownReceiver.ACTION_SHOW_PLUGIN));
                }
            });
            statusLabel.a(new s.c() {
                @Override
                public void a(s w) {
                    // Long-press toggles scanning
                    boolean nowActive = DroneIDMapComponent.isScanning();
                    DroneIDMapComponent.setScanningEnabled(context, !nowActive);
                    Toast.makeText(
                            mapView.getContext(),
                            nowActive
                                    ? "D.A.R.S. scanning OFF — Bluetooth and Wi-Fi scanning stopped"
                                    : "D.A.R.S. scanning ON",
                            Toast.LENGTH_SHORT
                    ).show();
                }
            });
            overlayGroup.a(statusLabel);
        } catch (Throwable t) {
            Log.w(LOG_TAG, "status widget unavailable: " + t.getMessage());
            statusLabel = null;
        }
    }

    void detach() {
        try {
            if (overlayGroup != null && statusLabel != null) {
                overlayGroup.b(statusLabel);
            }
        } catch (Throwable ignored) {}
        // Cleared even when removal throws, so later updateStatus calls return early.
        statusLabel = null;
    }

    /**
     * Updates the button text and color to reflect the current active state.
     * Text is only re-rendered when it changes.
     *
     * @param active      true if scanning is on
     * @param activeCount count shown next to the status when greater than zero
     */
    void updateStatus(final boolean active, final int activeCount) {
        if (statusLabel == null) return;
        // The preference is reread on every call, so a change takes effect on the next update.
        // While the label is hidden, lastStatus is left untouched.
        boolean visible = PluginPrefs.getBooleanPref(context, PluginPrefs.KEY_STATUS_OVERLAY, true);
        statusLabel.a_(visible);
        if (!visible) return;
        final String newText;
        if (active) {
            newText = "\u25CF D.A.R.S. ON"
                    + (activeCount > 0 ? "  \u00B7  " + activeCount : "");
        } else {
            newText = "\u25CB D.A.R.S. OFF";
        }
        // Because lastStatus starts empty, the first visible call always renders. For example,
        // active with count 3 gives "● D.A.R.S. ON  ·  3", and with count 0 the suffix is left
        // off. The color changes only when the text changes, which is enough because the text
        // already shows on or off.
        if (!newText.equals(lastStatus)) {
            lastStatus = newText;
            statusLabel.b(newText);
            statusLabel.a(active ? ACTIVE_COLOR : INACTIVE_COLOR);
        }
    }
}
