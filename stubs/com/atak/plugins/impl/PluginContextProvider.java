/*
 * Stand-in for the host app: the service that gives a plug-in its own Context.
 */
package com.atak.plugins.impl;

import android.content.Context;

public interface PluginContextProvider {

    Context getPluginContext();
}
