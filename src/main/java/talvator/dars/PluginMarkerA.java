/*
 * Empty final class with no members; the shown code never references it.
 */
package talvator.dars;

public final class PluginMarkerA {
}
