/*
 * One-time start-up with the plug-in context, run by DroneIDLifecycle once the plug-in is built.
 * It keeps that context for the static helpers that are called without one (the team-label store
 * and CotSanitizer's affiliation lookup) and loads the stored team labels.
 */
package talvator.dars;

import android.content.Context;

/** Hands the plug-in context to the context-free static stores. */
public final class PluginBootstrap {

    private static volatile Context context;

    private PluginBootstrap() {
    }

    public static synchronized void initialize(Context pluginContext) {
        if (pluginContext == null) return;
        context = pluginContext;
        CallsignFormatter.load(pluginContext);
    }

    /** The plug-in context given to initialize, or null before it ran. */
    static Context context() {
        return context;
    }
}
