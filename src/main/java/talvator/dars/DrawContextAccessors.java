package talvator.dars;

import androidx.compose.ui.graphics.Canvas;
import androidx.compose.ui.graphics.drawscope.DrawContext;
import androidx.compose.ui.graphics.drawscope.DrawContextKt;
import androidx.compose.ui.graphics.drawscope.EmptyCanvas;
import androidx.compose.ui.graphics.layer.GraphicsLayer;
import androidx.compose.ui.unit.Density;
import androidx.compose.ui.unit.LayoutDirection;

import atak.core.aqp;
import atak.core.aqq;

public final class DrawContextAccessors {
    @aqp
    public static LayoutDirection getLayoutDirection(DrawContext drawContext) {
        return LayoutDirection.Ltr;
    }

    public static void setLayoutDirection(DrawContext drawContext, @aqp LayoutDirection layoutDirection) {
    }

    @aqp
    public static Canvas getCanvas(DrawContext drawContext) {
        return EmptyCanvas.INSTANCE;
    }

    public static void setCanvas(DrawContext drawContext, @aqp Canvas canvas) {
    }

    @aqp
    public static Density getDensity(DrawContext drawContext) {
        return DrawContextKt.getDefaultDensity();
    }

    public static void setDensity(DrawContext drawContext, @aqp Density density) {
    }

    @aqq
    public static GraphicsLayer getGraphicsLayer(DrawContext drawContext) {
        return null;
    }

    public static void setGraphicsLayer(DrawContext drawContext, @aqq GraphicsLayer graphicsLayer) {
    }
}
