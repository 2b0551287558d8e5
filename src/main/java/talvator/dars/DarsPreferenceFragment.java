/*
 * Shows the plugin's preference screen from dars_preferences and wires its dars_open_settings
 * entry. The plugin context is kept in a static field, so the no-argument constructor can build
 * the same screen later.
 */
package talvator.dars;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.galdetix.android.droneid.DroneIDDropDownReceiver;
import com.galdetix.android.droneid.plugin.DroneIDResources;
import com.galdetix.android.ipc.AtakBroadcast;
import com.galdetix.android.preference.PluginPreferenceFragment;

/**
 * Plugin preference screen. Its "dars_open_settings" entry broadcasts
 * {@code com.galdetix.android.droneid.SHOW_SETTINGS} and closes the hosting activity.
 */
public class DarsPreferenceFragment extends PluginPreferenceFragment {

    @SuppressLint("ValidFragment")
    public DarsPreferenceFragment(final Context pluginContext) {
        super(pluginContext, DroneIDResources.XmlRes.dars_preferences);
        // Stores the context in the shared static field so that later no-argument constructions
        // reuse it.
        sContext = pluginContext;
    }

    public DarsPreferenceFragment() {
        // Uses whichever context the one-argument constructor stored last; the field is null if
        // that constructor has never run.
        super(sContext, DroneIDResources.XmlRes.dars_preferences);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        final Preference open = findPreference("dars_open_settings");
        // If the entry is absent from the XML, no click listener is set.
        if (open == null) return;

        open.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(DroneIDDropDownReceiver.ACTION_SHOW_SETTINGS);
                // The broadcast goes out before the activity closes; if the fragment has no
                // activity at that point, only the broadcast happens.
                AtakBroadcast.a().a(intent);
                android.app.Activity activity = getActivity();
                if (activity != null) activity.finish();
                // Returning true marks the click as handled.
                return true;
            }
        });
    }

    private static Context sContext;
}
