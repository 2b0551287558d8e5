/*
 * Fixed answers that ignore the GraphicsLayerImpl argument: isLayerUnsupported is always true and
 * canRenderLayer always false.
 */
package talvator.dars;

import androidx.compose.ui.graphics.layer.GraphicsLayerImpl;

public final class GraphicsLayerChecks {

    public static boolean isLayerUnsupported(GraphicsLayerImpl impl) {
        return true;
    }

    public static boolean canRenderLayer(GraphicsLayerImpl impl){
        return false;
    }
}
