/*
 * Supplies empty handlers for a LayoutAwareModifierNode's size-change and coordinates callbacks.
 * Both ignore the node and their value and return nothing.
 */
package talvator.dars;

import androidx.compose.ui.layout.LayoutCoordinates;
import androidx.compose.ui.node.LayoutAwareModifierNode;

import org.jetbrains.annotations.NotNull;

/**
 * No-op default callbacks for LayoutAwareModifierNode.
 */
public final class LayoutAwareHelper {

    public static void onSizeChanged(LayoutAwareModifierNode node, long size) {
        // Default implementation is no-op.
    }

    public static void onLayoutCoordinates(LayoutAwareModifierNode node, @NotNull LayoutCoordinates layoutCoordinates) {
        // Default implementation is no-op.
    }
}
