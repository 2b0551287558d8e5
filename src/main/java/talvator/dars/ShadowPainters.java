/*
 * Builds Compose drop and inner shadow painters from a shape and a Shadow, and offers a
 * ShadowContext hook whose body is empty. Each painter method returns a new instance holding only
 * the outline and shadow it was given.
 */
package talvator.dars;

import androidx.compose.ui.graphics.Shape;
import androidx.compose.ui.graphics.shadow.DropShadowPainter;
import androidx.compose.ui.graphics.shadow.InnerShadowPainter;
import androidx.compose.ui.graphics.shadow.Shadow;
import androidx.compose.ui.graphics.shadow.ShadowContext;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers for creating shadow painters.
 */
public final class ShadowPainters {

    /**
     * Creates a DropShadowPainter for the given shape and shadow.
     */
    @NotNull
    public static DropShadowPainter createDropShadow(ShadowContext context, @NotNull Shape outline, @NotNull Shadow shadow) {
        // context is never read, and each call makes a new painter; none is cached or shared
        // between calls.
        return new DropShadowPainter(outline, shadow);
    }

    /**
     * Creates an InnerShadowPainter for the given shape and shadow.
     */
    @NotNull
    public static InnerShadowPainter createInnerShadow(ShadowContext context, @NotNull Shape outline, @NotNull Shadow shadow) {
        // As with createDropShadow, context is ignored and a fresh painter is made on every call.
        return new InnerShadowPainter(outline, shadow);
    }

    /**
     * No-op for the given shadow context.
     */
    public static void initShadowContext(ShadowContext context) {
    }
}
