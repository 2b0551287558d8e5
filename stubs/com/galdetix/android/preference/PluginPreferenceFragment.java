/*
 * Stand-in for the host app: a plug-in's preference screen, built from the given XML resource.
 */
package com.galdetix.android.preference;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;

public class PluginPreferenceFragment extends PreferenceFragment {

    private final Context pluginContext;
    private final int xmlResId;

    public PluginPreferenceFragment(Context pluginContext, int xmlResId) {
        this.pluginContext = pluginContext;
        this.xmlResId = xmlResId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(xmlResId);
    }
}
