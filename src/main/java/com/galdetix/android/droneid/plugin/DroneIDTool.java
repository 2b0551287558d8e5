/*
 * Registers a plugin tool through AbstractPluginTool. It passes the app_name string twice, the
 * ic_launcher drawable, and the same SHOW_PLUGIN action string the status widget broadcasts;
 * dispose has nothing to release.
 */
package com.galdetix.android.droneid.plugin;

import android.content.Context;

import atak.core.akb;

import com.atak.plugins.impl.AbstractPluginTool;
import com.galdetix.android.droneid.DroneIDDropDownReceiver;

public class DroneIDTool extends AbstractPluginTool implements akb {

	public DroneIDTool(final Context context) {
		super(context, context.getString(DroneIDResources.StringRes.app_name), context
				.getString(DroneIDResources.StringRes.app_name), context.getResources().getDrawable(
		DroneIDResources.DrawableRes.ic_launcher), DroneIDDropDownReceiver.ACTION_SHOW_PLUGIN);
	}
	
	@Override
	public void dispose() {
	}
}
