/*
 * The per-serial team-label store and the callsign formatting built on it. Each serial maps to
 * one TeamLabel (text, colour index into COLORS, time set). Labels set here and labels received
 * from the team (applyTeamLabel, newer only) live in one map that is written through to the
 * plug-in's SharedPreferences once PluginBootstrap has handed over the context. A cleared label
 * stays as an entry with empty text and colour 0 and a fresh time, so the clear can travel to the
 * team and wins over older copies. Formatting puts "label · " in front of a base name when the
 * serial has a non-empty label.
 */
package talvator.dars;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Team labels per drone serial, and callsigns prefixed with them. */
public final class CallsignFormatter {

    private static final String PREFS_FILE = "dars_team_labels";
    private static final int MAX_LABEL_LENGTH = 24;

    /**
     * Team colours as ARGB. Index 0 is "Clear" (no colour); the colour index of a label is a
     * position in this array. PALETTE and LABEL_COLORS are the same array.
     */
    public static final int[] COLORS = {
            0,
            0xFFE53935, // red
            0xFFFB8C00, // orange
            0xFFFDD835, // yellow
            0xFF43A047, // green
            0xFF00ACC1, // cyan
            0xFF1E88E5, // blue
            0xFF8E24AA  // purple
    };
    public static final int[] PALETTE = COLORS;
    public static final int[] LABEL_COLORS = COLORS;

    /** One serial's label: text, colour index and the time it was set (epoch ms). */
    public static final class TeamLabel {
        public final String label;
        public final String text;
        public final int color;
        public final int colorIndex;
        public final int iconIndex;
        public final int index;
        public final long timestamp;

        TeamLabel(String label, int color, long timestamp) {
            this.label = label;
            this.text = label;
            this.color = color;
            this.colorIndex = color;
            this.iconIndex = color;
            this.index = color;
            this.timestamp = timestamp;
        }
    }

    private static final Map<String, TeamLabel> labels = new ConcurrentHashMap<>();

    private CallsignFormatter() {
    }

    /** Reads the stored labels; called once by PluginBootstrap. Newer entries in memory stay. */
    static synchronized void load(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs == null) return;
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            try {
                JSONObject json = new JSONObject(String.valueOf(entry.getValue()));
                TeamLabel stored = new TeamLabel(json.optString("label", ""), json.optInt("color", 0),
                        json.optLong("ts", 0L));
                TeamLabel current = labels.get(entry.getKey());
                if (current == null || current.timestamp < stored.timestamp) {
                    labels.put(entry.getKey(), stored);
                }
            } catch (Exception ignored) {
                // A malformed entry is skipped.
            }
        }
    }

    private static SharedPreferences prefs(Context context) {
        if (context == null) return null;
        return PluginPrefs.resolveMapContext(context).getSharedPreferences(PREFS_FILE,
                Context.MODE_PRIVATE);
    }

    private static String key(String serial) {
        return CotSanitizer.sanitizeId(serial);
    }

    private static void store(String key, TeamLabel team) {
        labels.put(key, team);
        try {
            SharedPreferences prefs = prefs(PluginBootstrap.context());
            if (prefs == null) return;
            JSONObject json = new JSONObject();
            json.put("label", team.label);
            json.put("color", team.color);
            json.put("ts", team.timestamp);
            prefs.edit().putString(key, json.toString()).apply();
        } catch (Exception ignored) {
            // The label stays in memory when it cannot be written.
        }
    }

    /** The serial's label (a cleared one included), or null when it never had one. */
    public static TeamLabel getTeamLabel(String serial) {
        String key = key(serial);
        return key == null ? null : labels.get(key);
    }

    public static TeamLabel getLabel(String serial) {
        return getTeamLabel(serial);
    }

    public static TeamLabel lookupTeamLabel(String serial) {
        return getTeamLabel(serial);
    }

    public static TeamLabel loadTeamLabel(String serial) {
        return getTeamLabel(serial);
    }

    /** Stores a label set on this device, stamped with the current time. */
    public static synchronized void setTeamLabel(String serial, String text, int colorIdx) {
        String key = key(serial);
        if (key == null) return;
        store(key, new TeamLabel(sanitize(text), validColor(colorIdx), System.currentTimeMillis()));
    }

    /** Applies a label received from the team only if it is newer than the one held. */
    public static synchronized boolean applyTeamLabel(String serial, String label, int color, long timestamp) {
        String key = key(serial);
        if (key == null) return false;
        TeamLabel current = labels.get(key);
        if (current != null && current.timestamp >= timestamp) return false;
        store(key, new TeamLabel(sanitize(label), validColor(color), timestamp));
        return true;
    }

    private static int validColor(int color) {
        return color > 0 && color < COLORS.length ? color : 0;
    }

    /** serial to label text, for every serial that has a label. */
    public static Map<String, String> getAll() {
        Map<String, String> out = new HashMap<>();
        for (Map.Entry<String, TeamLabel> entry : labels.entrySet()) {
            out.put(entry.getKey(), entry.getValue().label);
        }
        return out;
    }

    /** The label text as sent to the live stream's label table. */
    public static String toStreamLabel(String label) {
        return sanitize(label);
    }

    /** The ARGB colour of the serial's label, or 0 when it has none. */
    public static int labelColor(String serial) {
        TeamLabel team = getTeamLabel(serial);
        return team == null ? 0 : COLORS[team.color];
    }

    /** "label · baseName" when the serial has a non-empty label, else baseName. */
    public static String prefix(String serial, String baseName) {
        TeamLabel team = getTeamLabel(serial);
        if (team == null || team.label.isEmpty()) return baseName;
        return team.label + " \u00b7 " + baseName;
    }

    public static String format(String serial, String baseName) {
        return prefix(serial, baseName);
    }

    public static String formatCallsign(String serial, String baseName) {
        return prefix(serial, baseName);
    }

    /** Label text with control characters removed, trimmed and cut to 24 characters. */
    public static String sanitize(String text) {
        if (text == null) return "";
        String clean = text.replaceAll("\\p{Cntrl}", "").trim();
        return clean.length() > MAX_LABEL_LENGTH ? clean.substring(0, MAX_LABEL_LENGTH).trim() : clean;
    }
}
