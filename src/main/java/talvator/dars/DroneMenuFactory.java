/*
 * Builds the per-marker action set for drone markers and carries out each action. The a(marker)
 * entry point picks items by UID prefix and returns null for markers it does not serve. Every item
 * comes from buildMenuItem, which pairs an icon with an akj.a callback. That callback's a(Object)
 * returns an instanceof test, and its b(Object) repeats the test before acting. Actions parse the
 * numeric id from the UID or use the remoteid_serial metadata. They then hand off to
 * AffiliationResolver, PilotLocator, DroneRangeBearing, LabelCotSync or the map controller,
 * logging failures as warnings or showing short toasts.
 */
package talvator.dars;

import android.content.Context;
import android.content.Intent;

import atak.core.akj;

import com.galdetix.android.ipc.AtakBroadcast;
import com.galdetix.android.maps.MapView;
import com.galdetix.android.maps.ah;
import com.galdetix.android.maps.am;
import com.galdetix.android.maps.ay;
import com.galdetix.android.menu.b;
import com.galdetix.android.menu.d;
import com.galdetix.android.menu.e;
import com.galdetix.android.widgets.ai;
import com.galdetix.coremap.log.Log;
import com.galdetix.coremap.maps.coords.GeoPoint;

public class DroneMenuFactory implements d {

    private static final String LOG_TAG =
            "DroneID.MenuFactory";

    /**
     * Intent action paired with EXTRA_MAC_ADDRESS, which carries the long parsed from the drone
     * UID.
     */
    public static final String
            ACTION_SHOW_DRONE_DETAIL =
            "com.galdetix.android.droneid"
            + ".SHOW_DRONE_DETAIL";

    public static final String
            EXTRA_MAC_ADDRESS =
            "mac_address";

    private final Context appContext;
    /**
     * Context of the map view, used for the item objects, toasts and dialogs; appContext is used
     * only to resolve icon URIs.
     */
    private final Context mapViewContext;

    /**
     * MapView.getMapView() must already return the map view when this is constructed, since its
     * context is read right away.
     */
    public DroneMenuFactory(Context ctx) {
        this.appContext     = ctx;
        // MapView context for the menu items
        this.mapViewContext =
                MapView.getMapView()
                        .getContext();
    }

    @Override
    public e a(final am marker) {

        // A null marker yields null, the same result as a marker this class does not handle.
        if (marker == null) return null;

        // DJI markers with a serial only get the center and label items.
        if (marker.getUID().startsWith("dji-")
                && marker.getMetaString(
                        "remoteid_serial", null) != null) {
            e menu = new e();
            menu.a(buildCenterItem());
            menu.a(buildLabelItem());
            return menu;
        }

        // Everything else needs the drone- prefix; e.g. dji-7 without a remoteid_serial falls
        // through here and gets null, while drone-42 gets all six items.
        if (!marker.getUID().startsWith("drone-"))
            return null;

        // Full set, added in this order.
        e menu = new e();
        menu.a(buildDetailItem());
        menu.a(buildCenterItem());
        menu.a(buildPilotItem());
        menu.a(buildAffiliationItem());
        menu.a(buildLabelItem());
        menu.a(buildRangeBearingItem());
        return menu;
    }

    // ---------------------------------------------------------------
    // Menu items
    // ---------------------------------------------------------------

    /** Builds a menu item with a fixed custom icon. */
    private b buildMenuItem(
            String iconAsset, akj.a action) {

        // Each call builds a fresh object on the map view context and attaches the given callback.
        b item =
                new b(mapViewContext);
        item.a(action);
        // Icon URI resolved against the plugin context,
        // falling back to a plain asset URI.
        String provider =
                com.galdetix.android.menu.k.b(
                        appContext, iconAsset);
        String uri = provider.isEmpty()
                ? "asset:///" + iconAsset
                : provider;
        // The icon is built from the resolved uri with the fixed argument pairs (16, 16) and (32,
        // 32).
        ai iconWidget =
                new ai.a()
                .a(
                    0,
                    ah.b(uri))
                .a(16, 16)
                .b(32, 32)
                .a();
        item.a(iconWidget);
        return item;
    }

    /** Set Affiliation. */
    private b buildAffiliationItem() {
        return buildMenuItem("icons/dars_affil.png", new akj.a() {
            @Override public boolean a(Object target) { return target instanceof am; }
            @Override public void b(Object target) {
                if (!(target instanceof am)) return;
                try {
                    am marker = (am) target;
                    // The affiliation is stored per serial, so a marker without a serial cannot be
                    // cycled.
                    String serial = marker.getMetaString("remoteid_serial", null);
                    if (serial == null || serial.isEmpty()) {
                        android.widget.Toast.makeText(mapViewContext,
                                "No serial — cannot classify",
                                android.widget.Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Cycle: current affiliation -> next.
                    Affiliation next = AffiliationResolver.getAffiliation(
                            mapViewContext, serial).next();
                    // Saves the advanced value for this serial before retyping the marker with its
                    // fullCotType, so the stored value and marker type change together.
                    AffiliationResolver.setAffiliation(mapViewContext, serial, next);
                    marker.setType(next.fullCotType);
                    android.widget.Toast.makeText(mapViewContext,
                            "Marked " + next.name(),
                            android.widget.Toast.LENGTH_SHORT).show();
                    // Opt-in GeoChat alert when this drone is marked HOSTILE.
                    // Default OFF.
                    if (next == Affiliation.HOSTILE && target instanceof ay) {
                        // The alert needs both the geochat_alerts preference, false when unset,
                        // and a point from getPoint, whose latitude, longitude and altitude go
                        // into the alert.
                        android.content.SharedPreferences prefs =
                                PluginPrefs.getPrefs(mapViewContext);
                        if (prefs.getBoolean("geochat_alerts", false)) {
                            GeoPoint gp = ((ay) target).getPoint();
                            TeamAlertNotifier.droneAlert(
                                    "\u26a0 HOSTILE UAS",
                                    serial,
                                    gp.getLatitude(),
                                    gp.getLongitude(),
                                    gp.getAltitude());
                        }
                    }
                } catch (Exception e) {
                    // Any failure, including one from the resolver or the notifier, is logged and
                    // the action simply ends.
                    Log.w(LOG_TAG,
                            "Set affiliation failed: " + e.getMessage());
                }
            }
        });
    }

    /** Drone Details — requests the detail screen by broadcast. */
    private b buildDetailItem() {
        return buildMenuItem("icons/dars_details.png", new akj.a() {
            @Override public boolean a(Object target) { return target instanceof am; }
            @Override public void b(Object target) {
                if (!(target instanceof am)) return;
                am marker = (am) target;
                String uid = marker.getUID();
                try {
                    // Strips drone- and parses the rest as a decimal long, e.g. drone-123456 gives
                    // 123456; a non-numeric remainder throws NumberFormatException, logged below.
                    long mac = Long.parseLong(uid.replace("drone-", ""));
                    Intent intent = new Intent(ACTION_SHOW_DRONE_DETAIL);
                    intent.putExtra(EXTRA_MAC_ADDRESS, mac);
                    AtakBroadcast.a().a(intent);
                } catch (Exception e) {
                    Log.w(LOG_TAG,
                            "Failed to open drone detail: " + e.getMessage());
                }
            }
        });
    }

    /** Center on Map. */
    private b buildCenterItem() {
        return buildMenuItem("icons/dars_center.png", new akj.a() {
            // Unlike the other items, this one tests for ay, whose getPoint supplies the pan
            // target.
            @Override public boolean a(Object target) { return target instanceof ay; }
            @Override public void b(Object target) {
                if (!(target instanceof ay)) return;
                try {
                    ay marker = (ay) target;
                    MapView.getMapView().getMapController().panTo(marker.getPoint(), true);
                } catch (Exception e) {
                    Log.w(LOG_TAG, "Failed to center map: " + e.getMessage());
                }
            }
        });
    }

    /** Find Pilot. */
    private b buildPilotItem() {
        return buildMenuItem("icons/dars_pilot.png", new akj.a() {
            @Override public boolean a(Object target) { return target instanceof am; }
            @Override public void b(Object target) {
                if (!(target instanceof am)) return;
                try {
                    am marker = (am) target;
                    long mac = parseDroneUid(marker.getUID());
                    // A true result ends the action with nothing more shown; false leads to the
                    // toast.
                    if (PilotLocator
                            .locatePilot(mac)) {
                        return;
                    }
                    android.widget.Toast.makeText(
                                    mapViewContext,
                                    "Operator location not yet received",
                                    android.widget.Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Log.w(LOG_TAG, "Find pilot failed: " + e.getMessage());
                }
            }
        });
    }

    /** Set / clear the team label for this drone. */
    private b buildLabelItem() {
        return buildMenuItem("icons/dars_label.png", new akj.a() {
            @Override public boolean a(Object target) { return target instanceof am; }
            @Override public void b(Object target) {
                if (!(target instanceof am)) return;
                am marker = (am) target;
                // The serial goes through CotSanitizer.sanitize first, and any null it returns
                // stops here with a toast.
                String serial = CotSanitizer.sanitize(
                        marker.getMetaString("remoteid_serial", null));
                if (serial == null) {
                    android.widget.Toast.makeText(mapViewContext,
                            "No serial yet — cannot label",
                            android.widget.Toast.LENGTH_SHORT).show();
                    return;
                }
                showLabelDialog(serial);
            }
        });
    }

    /** Range & Bearing toggle. */
    private b buildRangeBearingItem() {
        return buildMenuItem("icons/dars_rab.png", new akj.a() {
            @Override public boolean a(Object target) { return target instanceof am; }
            @Override public void b(Object target) {
                if (!(target instanceof am)) return;
                try {
                    am marker = (am) target;
                    // Uses the same decimal parse as the detail item, so a UID like drone-abc
                    // throws and is logged.
                    long mac = parseDroneUid(marker.getUID());
                    // toggleRangeBearing returns the new state, which picks the toast text.
                    boolean enabled =
                            DroneRangeBearing
                            .toggleRangeBearing(mac);
                    android.widget.Toast.makeText(
                                    mapViewContext,
                                    enabled ? "Range & Bearing on" : "Range & Bearing off",
                                    android.widget.Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Log.w(LOG_TAG, "R&B toggle failed: " + e.getMessage());
                }
            }
        });
    }

    // ---------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------

    private static long parseDroneUid(String uid) {
        // replace removes every drone- in the string, not only a leading one; e.g. drone-42 gives
        // 42, and Long.parseLong throws on any remainder that is not a decimal long.
        return Long.parseLong(
                uid.replace(
                        "drone-",
                        ""));
    }

    /**
     * Circular background for a swatch: filled with the team color (or dark for
     * "Clear"), with a light border when selected.
     */
    private static void updateColorSwatches(android.view.View[] swatches,
            int selected, float density) {
        // Redraws every swatch with a new drawable on each call; swatches must be no longer than
        // LABEL_COLORS, since index i reads LABEL_COLORS[i].
        for (int i = 0; i < swatches.length; i++) {
            android.graphics.drawable.GradientDrawable background = new android.graphics.drawable.GradientDrawable();
            background.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            background.setColor(i == 0 ? 0xFF202020 : CallsignFormatter.LABEL_COLORS[i]); // Clear -> neutral dark
            // Stroke widths scale by density, e.g. at 2.0 the selected swatch gets a 6 px white
            // border and the rest 2 px gray; the int cast truncates, so 1.5 gives 4 and 1.
            int strokeWidth = i == selected ? (int) (3 * density) : (int) (1 * density);
            int borderColor = (i == selected) ? 0xFFFFFFFF : 0xFF555555;
            background.setStroke(strokeWidth, borderColor);
            swatches[i].setBackground(background);
        }
    }

    private void showLabelDialog(final String serial) {
        android.content.Context ctx = MapView.getMapView().getContext();
        // An existing label preloads the text and color; with none, the color starts at index 0,
        // the Clear slot.
        CallsignFormatter.TeamLabel existing =
                CallsignFormatter.getLabel(serial);

        // A one-element array, so the effectively final reference can be changed from the click
        // listeners and read by the Save button.
        final int[] selectedColor = { existing == null ? 0 : existing.colorIndex };

        float dp = ctx.getResources().getDisplayMetrics().density;
        android.widget.LinearLayout col = new android.widget.LinearLayout(ctx);
        col.setOrientation(android.widget.LinearLayout.VERTICAL);
        // Uses 16 dp side padding, half that on top and none at the bottom; e.g. density 2.0 gives
        // 32 px and 16 px.
        int pad = (int) (16 * dp);
        col.setPadding(pad, pad / 2, pad, 0);

        final android.widget.EditText text = new android.widget.EditText(ctx);
        text.setSingleLine(true);
        text.setHint("Label, e.g. RedBear");
        // Caps typed input at 24 characters; the text reaches LabelCotSync as entered, with no
        // trimming here.
        text.setFilters(new android.text.InputFilter[] {
            new android.text.InputFilter.LengthFilter(24) });
        if (existing != null) text.setText(existing.text);
        col.addView(text);

        android.widget.LinearLayout row = new android.widget.LinearLayout(ctx);
        row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        row.setPadding(0, (int) (10 * dp), 0, 0);

        // One tappable circular swatch per preset ("Clear" = no tag).
        final android.view.View[] swatches =
                new android.view.View[CallsignFormatter.LABEL_COLORS.length];
        // One swatch per LABEL_COLORS entry keeps the array the same length as the preset list, as
        // updateColorSwatches needs.
        for (int i = 0; i < CallsignFormatter.LABEL_COLORS.length; i++) {
            final int idx = i;
            android.widget.TextView sw = new android.widget.TextView(ctx);
            sw.setGravity(android.view.Gravity.CENTER);
            sw.setText(i == 0 ? "–" : "");
            sw.setTextColor(0xFFCCCCCC);
            // Zero width with weight 1 splits the row evenly among the swatches, each 30 dp tall
            // with 2 dp side margins.
            android.widget.LinearLayout.LayoutParams lp =
                    new android.widget.LinearLayout.LayoutParams(
                            0, (int) (30 * dp), 1f);
            lp.setMargins((int) (2 * dp), 0, (int) (2 * dp), 0);
            sw.setLayoutParams(lp);
            // Each listener captures its own idx copy, since the changing loop variable i cannot
            // be used inside it.
            sw.setOnClickListener(new android.view.View.OnClickListener() {
                @Override public void onClick(android.view.View v) {
                    selectedColor[0] = idx;
                    updateColorSwatches(swatches, idx, dp);
                }
            });
            swatches[i] = sw;
            row.addView(sw);
        }
        // Paints the starting state before any tap, so the existing label's color shows as
        // selected.
        updateColorSwatches(swatches, selectedColor[0], dp);
        col.addView(row);

        android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(ctx)
                .setTitle("Team label · " + serial)
                .setView(col)
                .setPositiveButton("Save & share", new android.content.DialogInterface.OnClickListener() {
                    @Override public void onClick(android.content.DialogInterface d, int w) {
                        // The text is read at click time, so edits made after the dialog opened
                        // are saved with the chosen index.
                        LabelCotSync.saveLabel(serial, text.getText().toString(), selectedColor[0]);
                    }
                })
                .setNeutralButton("Clear", new android.content.DialogInterface.OnClickListener() {
                    @Override public void onClick(android.content.DialogInterface d, int w) {
                        // Clear saves empty text with index 0, whatever was typed or tapped.
                        LabelCotSync.saveLabel(serial, "", 0);
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
        dlg.show();
        // Clear the flags that keep the EditText from taking focus and
        // input, then show the keyboard.
        android.view.Window win = dlg.getWindow();
        if (win != null) {
            win.clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | android.view.WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            win.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        // Focus plus a selection at the end puts the cursor after any preloaded label, e.g. after
        // the 7 characters of RedBear.
        text.requestFocus();
        text.setSelection(text.getText().length());
    }
}
