/*
 * Plugin entry point: it gets the plugin Context from the PluginContextProvider service and hands
 * a DroneIDTool and a DroneIDMapComponent to AbstractPlugin. Only after the superclass constructor
 * has run does it call PluginBootstrap.initialize with the same Context.
 */
package com.galdetix.android.droneid.plugin;

import talvator.dars.PluginBootstrap;

import com.atak.plugins.impl.AbstractPlugin;
import com.atak.plugins.impl.PluginContextProvider;
import com.galdetix.android.droneid.DroneIDMapComponent;

import gov.tak.api.plugin.IServiceController;

public class DroneIDLifecycle extends AbstractPlugin {
	private static final String TAG = "DroneIDLifecycle";

	public DroneIDLifecycle(IServiceController plugin) {
		super(plugin,
				new DroneIDTool(((PluginContextProvider) plugin.getService(PluginContextProvider.class))
						.getPluginContext()), new DroneIDMapComponent());
		PluginBootstrap.initialize(((PluginContextProvider) plugin.getService(PluginContextProvider.class))
						.getPluginContext());
	}
}
