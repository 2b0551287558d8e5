/*
 * Holds the preference file name and the key strings used across the plugin, and opens that file
 * through one resolved context. getPrefs always resolves the context first, so callers passing
 * different contexts all read through the map view's context while a map view exists.
 * getBooleanPref turns any read failure into the caller's default, and isOnlineLookupEnabled
 * builds on it. Changing PREFS_NAME would point every read at a new, empty file, so all stored
 * settings would read as defaults.
 */
package talvator.dars;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.galdetix.android.maps.MapView;

/**
 * Central SharedPreferences access for the DARS plugin.
 *
 * <p>All access goes through {@link #resolveMapContext(Context)}, which uses
 * the {@link MapView} context when one exists.</p>
 */
public final class PluginPrefs {

    /**
     * The private constructor leaves the class with only its static members.
     */
    private PluginPrefs() {}

    // ---------------------------------------------------------------
    // File
    // ---------------------------------------------------------------
    public static final String PREFS_NAME = "dars_plugin_prefs";

    // ---------------------------------------------------------------
    // General keys
    // ---------------------------------------------------------------
    public static final String KEY_UNIT_SYSTEM = "UnitSystem";
    /**
     * Each key string is the name stored on disk. Renaming one makes its existing value
     * unreachable, and reads fall back to their defaults.
     */
    public static final String KEY_SPOOFING_ENABLED = "spoofing_enabled";
    /** Online lookup allowed. */
    public static final String KEY_ONLINE_LOOKUP = "online_lookup";
    /** Scanning switched on. */
    public static final String KEY_SCANNING_ON = "scanning_on";

    // Map / alert config
    public static final String KEY_STATUS_OVERLAY = "status_overlay";
    public static final String KEY_CUAS_RADIUS_M = "cuas_radius_m";
    public static final String KEY_CUAS_AUTO_HOSTILE = "cuas_auto_hostile";
    public static final String KEY_CUAS_SELF_ZONE = "cuas_self_zone";
    public static final String KEY_FOV_ENABLED = "fov_enabled";
    public static final String KEY_GEOCHAT_ALERTS = "geochat_alerts";
    /**
     * AudioAlerts compares this value with off, detection and breach, and treats a missing value
     * as off.
     */
    public static final String KEY_AUDIO_TRIGGER = "audio_trigger";

    /** GATT server enabled. */
    public static final String KEY_GATT_ENABLED = "gatt_enabled";
    /** USB detector enabled. */
    public static final String KEY_USB_ENABLED = "usb_enabled";

    // ---------------------------------------------------------------
    // DJI Pilot relay
    // ---------------------------------------------------------------
    public static final String KEY_DJI_ENABLED = "dji_enabled";
    /**
     * The DJI relay keys are read and written by key string elsewhere, so the same on-disk naming
     * rule applies to them.
     */
    public static final String KEY_DJI_SAME_DEVICE = "dji_same_device";
    public static final String KEY_DJI_PORT = "dji_port";
    public static final String KEY_DJI_APP_ID = "dji_app_id";
    public static final String KEY_DJI_APP_KEY = "dji_app_key";
    public static final String KEY_DJI_APP_LICENSE = "dji_app_license";
    public static final String KEY_DJI_PIN_REQUIRED = "dji_pin_required";
    public static final String KEY_DJI_PIN = "dji_pin";
    public static final String KEY_DJI_SECRET = "dji_secret";

    /** Map filter: Show Pilots. */
    public static final String KEY_DJI_SHOW_PILOTS = "dji_show_pilots";
    /** Map filter: Show Team Members. */
    public static final String KEY_DJI_SHOW_TEAM = "dji_show_team";
    /** Map filter: Show Air Traffic. */
    public static final String KEY_DJI_SHOW_AIR = "dji_show_air";

    public static final String KEY_DJI_LIVE_URL_ENC = "dji_live_url_enc";
    public static final String KEY_DJI_LIVE_AUTOSTART = "dji_live_autostart";
    public static final String KEY_DJI_LIVE_MAP_ENC = "dji_live_map_enc";
    public static final String KEY_DJI_OWN_TO_ATAK = "dji_own_to_atak";
    public static final String KEY_DJI_MAP_ELEMENTS = "dji_map_elements";

    // ---------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------

    /**
     * Resolve the Context for SharedPreferences access: the MapView's
     * context if there is a MapView, else the given one.
     */
    public static Context resolveMapContext(final Context fallback) {
        final View mapView = MapView.getMapView();
        // When getMapView returns null the given context is used, so the fallback must be non-null
        // for getPrefs to succeed.
        return mapView != null ? mapView.getContext() : fallback;
    }

    /** Obtain the plugin's SharedPreferences from the resolved context. */
    public static SharedPreferences getPrefs(final Context ctx) {
        // MODE_PRIVATE keeps the file private to this app.
        return resolveMapContext(ctx).getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
    }

    /** Read a single boolean preference. */
    public static boolean getBooleanPref(final Context ctx, final String key,
            final boolean defaultValue) {
        try {
            // getBoolean throws ClassCastException when the key holds a non-boolean value. That
            // failure, and any other, returns defaultValue instead.
            return getPrefs(ctx).getBoolean(key, defaultValue);
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /** Whether online lookup is enabled (default: true). */
    public static boolean isOnlineLookupEnabled(final Context ctx) {
        // An unset key means online lookup is allowed.
        return getBooleanPref(ctx, KEY_ONLINE_LOOKUP, true);
    }
}
