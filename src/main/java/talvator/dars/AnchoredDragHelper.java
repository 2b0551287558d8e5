/*
 * Fills in the default velocity for AnchoredDragScope.dragTo, then forwards the call to the scope
 * with the chosen arguments.
 */
package talvator.dars;

import androidx.compose.foundation.gestures.AnchoredDragScope;

/**
 * Default-argument bridge for AnchoredDragScope.dragTo; bit 1 of the mask
 * selects the default velocity of 0.
 */
public final class AnchoredDragHelper {

    public static void dragTo(AnchoredDragScope scope,
                                                    float newOffset,
                                                    float velocity,
                                                    int mask,
                                                    Object defaultsMarker) {
        // Any non-null defaultsMarker throws before dragging, so callers must always pass null.
        if (defaultsMarker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: dragTo");
        }
        // Example: mask 2 or 3 sends velocity 0 whatever was passed, while mask 0 or 1 keeps the
        // caller's velocity.
        if ((mask & 2) != 0) velocity = 0.0f;
        scope.dragTo(newOffset, velocity);
    }
}
