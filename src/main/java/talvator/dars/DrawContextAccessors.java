/*
 * Static helpers that take a Compose DrawContext but never read it. The getters return fixed
 * values: left-to-right layout, EmptyCanvas, the library default density and a null graphics
 * layer. The setters discard their arguments.
 */
package talvator.dars;

import androidx.compose.ui.graphics.Canvas;
import androidx.compose.ui.graphics.drawscope.DrawContext;
import androidx.compose.ui.graphics.drawscope.DrawContextKt;
import androidx.compose.ui.graphics.drawscope.EmptyCanvas;
import androidx.compose.ui.graphics.layer.GraphicsLayer;
import androidx.compose.ui.unit.Density;
import androidx.compose.ui.unit.LayoutDirection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DrawContextAccessors {
    @NotNull
    public static LayoutDirection getLayoutDirection(DrawContext drawContext) {
        return LayoutDirection.Ltr;
    }

    /**
     * Has no effect, so a later getLayoutDirection still returns Ltr.
     */
    public static void setLayoutDirection(DrawContext drawContext, @NotNull LayoutDirection layoutDirection) {
    }

    @NotNull
    public static Canvas getCanvas(DrawContext drawContext) {
        return EmptyCanvas.INSTANCE;
    }

    public static void setCanvas(DrawContext drawContext, @NotNull Canvas canvas) {
    }

    @NotNull
    public static Density getDensity(DrawContext drawContext) {
        // Returns the density from DrawContextKt.getDefaultDensity whatever density the given
        // context actually has.
        return DrawContextKt.getDefaultDensity();
    }

    public static void setDensity(DrawContext drawContext, @NotNull Density density) {
    }

    @Nullable
    public static GraphicsLayer getGraphicsLayer(DrawContext drawContext) {
        return null;
    }

    public static void setGraphicsLayer(DrawContext drawContext, @Nullable GraphicsLayer graphicsLayer) {
    }
}
