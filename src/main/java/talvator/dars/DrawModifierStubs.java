/*
 * Provides a static hook that takes a DrawModifierNode and does nothing.
 */
package talvator.dars;

import androidx.compose.ui.node.DrawModifierNode;

public final class DrawModifierStubs {
    /** Does nothing. */
    public static void noopDrawModifier(DrawModifierNode node) {
    }
}
