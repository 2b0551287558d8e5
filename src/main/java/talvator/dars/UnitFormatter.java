/*
 * Turns metric measurements into display strings, choosing metric or imperial on every call from
 * the stored UnitSystem flag that isMetric reads. Each formatter takes metres or metres per second
 * and, for imperial, multiplies by the foot or mph factor before passing the value to fmt. Some
 * formatters return a dash for particular input values instead of a number. setMetric writes the
 * same flag, so later calls pick up the change.
 */
package talvator.dars;

import android.content.Context;

import java.util.Locale;

/**
 * Centralised unit formatting that follows the stored metric/imperial preference.
 */
public class UnitFormatter {

    private static final double FT_PER_M   = 3.28084;
    private static final double MPH_PER_MS = 2.23694;

    // ---- Altitude ----------------------------------------------------------

    public static String formatAltitude(double metres, Context ctx) {
        // Any value at or below -999 shows as a dash; otherwise 100 m formats as "100.0 m" or, in
        // imperial, "328.1 ft".
        if (metres <= -999) return "–";
        return isMetric(ctx)
                ? fmt("%.1f m", metres)
                : fmt("%.1f ft", metres * FT_PER_M);
    }

    public static String formatAltitudeCompact(double metres, Context ctx) {
        if (metres <= -999) return "–";
        return isMetric(ctx)
                ? fmt("%.0fm", metres)
                : fmt("%.0fft", metres * FT_PER_M);
    }

    public static String formatAltitudeRounded(double metres, Context ctx) {
        if (metres <= -999) return "–";
        return isMetric(ctx)
                ? fmt("%.0f m", metres)
                : fmt("%.0f ft", metres * FT_PER_M);
    }

    /**
     * The int cast truncates rather than rounds, so 100 m gives "328 ft" and -10 m gives "-32 ft";
     * this method has no dash case.
     */
    public static String formatIntAltitude(int metres, Context ctx) {
        return isMetric(ctx)
                ? metres + " m"
                : (int)(metres * FT_PER_M) + " ft";
    }

    /**
     * The factor is narrowed to float, so the product is computed in float; the output carries a
     * tilde, e.g. "~50 m".
     */
    public static String formatApproxAltitude(float metres, Context ctx) {
        return isMetric(ctx)
                ? fmt("~%.0f m", metres)
                : fmt("~%.0f ft", metres * (float)FT_PER_M);
    }

    // ---- Distance ----------------------------------------------------------

    public static String formatDistance(double metres, Context ctx) {
        if (isMetric(ctx)) {
            // The metric branch switches on metres: 999 m shows "999 m" while 1500 m shows "1.50
            // km".
            return metres < 1000
                    ? fmt("%.0f m",  metres)
                    : fmt("%.2f km", metres / 1000.0);
        } else {
            double feet = metres * FT_PER_M;
            double miles = metres / 1609.344;
            // The imperial branch switches on feet, not miles: 300 m is 984.3 ft and shows "984
            // ft", while 305 m is 1000.7 ft and shows "0.19 mi".
            return feet < 1000
                    ? fmt("%.0f ft", feet)
                    : fmt("%.2f mi", miles);
        }
    }

    // ---- Speed -------------------------------------------------------------

    public static String formatSpeed(double mps, Context ctx) {
        return isMetric(ctx)
                ? fmt("%.1f m/s",  mps)
                : fmt("%.1f mph",  mps * MPH_PER_MS);
    }

    public static String formatSpeedTwoDecimal(double mps, Context ctx) {
        // Only exactly 255 shows a dash; 254.9 is still formatted, e.g. 10 m/s gives "10.00 m/s"
        // or "22.37 mph".
        if (mps == 255) return "–";
        return isMetric(ctx)
                ? fmt("%.2f m/s",  mps)
                : fmt("%.2f mph",  mps * MPH_PER_MS);
    }

    public static String formatSpeedWhole(double mps, Context ctx) {
        if (mps == 255) return "–";
        return isMetric(ctx)
                ? fmt("%.0fm/s",  mps)
                : fmt("%.0fmph",  mps * MPH_PER_MS);
    }

    // ---- Climb -------------------------------------------------------------

    public static String formatClimbRate(double mps, Context ctx) {
        // Only exactly 63 shows a dash; the imperial branch uses the same mph factor as the speed
        // formatters.
        if (mps == 63) return "–";
        return isMetric(ctx)
                ? fmt("%.2f m/s",  mps)
                : fmt("%.2f mph",  mps * MPH_PER_MS);
    }

    // ---- Unit preference ---------------------------------------------------

    public static boolean isMetric(Context ctx) {
        // An unset preference reads as true, so metric is the default until setMetric stores
        // false.
        return PluginPrefs.getPrefs(ctx).getBoolean(PluginPrefs.KEY_UNIT_SYSTEM, true);
    }

    public static void setMetric(Context ctx, boolean metric) {
        PluginPrefs.getPrefs(ctx).edit().putBoolean(PluginPrefs.KEY_UNIT_SYSTEM, metric).apply();
    }

    private static String fmt(String pattern, double value) {
        // Locale.US keeps the decimal separator a point, so the output is "1.50 km" on every
        // device and never "1,50 km".
        return String.format(Locale.US, pattern, value);
    }
}
