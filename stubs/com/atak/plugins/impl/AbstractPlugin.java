/*
 * Stand-in for the host app: the base of a plug-in's entry class. The host constructs it with
 * its IServiceController, then calls onStart() when it loads the plug-in and onStop() when it
 * unloads it. onStart registers the tool in the host's tool list and runs the component's
 * onCreate with the plug-in Context and MapView.getMapView() (set by the host's activity);
 * onStop runs the component's onDestroy (and so onDestroyImpl) and removes the tool.
 */
package com.atak.plugins.impl;

import android.content.Context;
import android.content.Intent;

import com.galdetix.android.dropdown.DropDownMapComponent;
import com.galdetix.android.maps.MapView;

import gov.tak.api.plugin.IServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractPlugin {

    private static final List<AbstractPluginTool> TOOLS = new CopyOnWriteArrayList<>();

    private final Context pluginContext;
    private final AbstractPluginTool tool;
    private final DropDownMapComponent component;

    protected AbstractPlugin(IServiceController serviceController, AbstractPluginTool tool,
            DropDownMapComponent component) {
        this.pluginContext = ((PluginContextProvider) serviceController
                .getService(PluginContextProvider.class)).getPluginContext();
        this.tool = tool;
        this.component = component;
    }

    /** The tools of the loaded plug-ins, as the host's toolbar shows them. */
    public static List<AbstractPluginTool> getTools() {
        return new ArrayList<>(TOOLS);
    }

    /** Called by the host when it loads the plug-in. */
    public void onStart() {
        TOOLS.add(tool);
        component.onCreate(pluginContext, new Intent(), MapView.getMapView());
    }

    /** Called by the host when it unloads the plug-in. */
    public void onStop() {
        component.onDestroy(pluginContext, MapView.getMapView());
        TOOLS.remove(tool);
        tool.dispose();
    }
}
