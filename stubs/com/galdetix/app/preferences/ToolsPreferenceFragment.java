/*
 * Stand-in for the host app: the host's list of plug-in preference screens, each registered under
 * a key.
 */
package com.galdetix.app.preferences;

import android.graphics.drawable.Drawable;

import com.galdetix.android.preference.PluginPreferenceFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ToolsPreferenceFragment {

    /** A preference screen as the host lists it. */
    public static class ToolPreference {
        private final String title;
        private final String summary;
        private final String key;
        private final Drawable icon;
        private final PluginPreferenceFragment fragment;

        public ToolPreference(String title, String summary, String key, Drawable icon,
                PluginPreferenceFragment fragment) {
            this.title = title;
            this.summary = summary;
            this.key = key;
            this.icon = icon;
            this.fragment = fragment;
        }
    }

    private static final Map<String, ToolPreference> PREFERENCES = new ConcurrentHashMap<>();

    private ToolsPreferenceFragment() {
    }

    public static void register(ToolPreference preference) {
        PREFERENCES.put(preference.key, preference);
    }

    public static void unregister(String key) {
        PREFERENCES.remove(key);
    }
}
