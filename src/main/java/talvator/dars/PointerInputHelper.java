/*
 * Gives static helpers with fixed results for a PointerInputModifierNode. The two boolean methods
 * always return false whatever the node, and both cancel methods call the node's
 * onCancelPointerInput.
 */
package talvator.dars;

import androidx.compose.ui.node.PointerInputModifierNode;
import androidx.compose.ui.node.TouchBoundsExpansion;

/**
 * Java helpers giving fixed default behaviour for
 * {@link PointerInputModifierNode} members.
 */
public final class PointerInputHelper {
    // Contributes no touch bounds expansion.
    public static long getNoTouchBoundsExpansion(
            PointerInputModifierNode node) {
        return Long.MIN_VALUE; // TouchBoundsExpansion.None
    }

    public static boolean hasPendingPointer(
            PointerInputModifierNode node) {
        return false;
    }

    /**
     * Makes the same single call as cancelPointerInput below, so the two methods behave the same.
     */
    public static void resetPointerInput(PointerInputModifierNode node) {
        node.onCancelPointerInput();
    }

    public static void cancelPointerInput(PointerInputModifierNode node) {
        node.onCancelPointerInput();
    }

    public static boolean alwaysFalse(PointerInputModifierNode node) {
        return false;
    }
}
