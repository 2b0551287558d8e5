/*
 * Every layer id is 0; the fallback only delegates to getLayerId.
 */
package talvator.dars;

public final class GraphicLayerHelper {
    public static long getLayerIdFallback(androidx.compose.ui.layout.GraphicLayerInfo info) { return getLayerId(info); }
    public static long getLayerId(androidx.compose.ui.layout.GraphicLayerInfo info) { return 0; }
}
