/*
 * Stand-in for the host app: what the host hands a plug-in to reach its services, e.g.
 * getService(PluginContextProvider.class) for the plug-in's Context.
 */
package gov.tak.api.plugin;

public interface IServiceController {

    /** The host's service of the given type, or null. */
    Object getService(Class<?> service);
}
