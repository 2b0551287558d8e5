/*
 * Stand-in for the host app: a plug-in's tool button. A tap sends the tool's intent action
 * through AtakBroadcast.
 */
package com.atak.plugins.impl;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.galdetix.android.ipc.AtakBroadcast;

public abstract class AbstractPluginTool {

    private final Context context;
    private final String shortDescription;
    private final String description;
    private final Drawable icon;
    private final String action;

    protected AbstractPluginTool(Context context, String shortDescription, String description,
            Drawable icon, String action) {
        this.context = context;
        this.shortDescription = shortDescription;
        this.description = description;
        this.icon = icon;
        this.action = action;
    }

    /** Called by the host when the user taps the tool. */
    public void onTap() {
        AtakBroadcast.getInstance().sendBroadcast(new Intent(action));
    }

    /** Called by the host when the tool is removed. */
    public void dispose() {
    }
}
