/*
 * Answers GraphicsLayerScope property reads with fixed library defaults and sends density
 * conversions to delegates, ignoring the scope wherever a constant is returned. Getters give the
 * default shadow color, SrcOver blend, Auto compositing, an unspecified size, and a null color
 * filter and render effect. Setters have empty bodies, so nothing written through them is kept or
 * read back. The short-named methods at the end forward to the getters and setters, and the
 * conversion methods pass the scope to FontScalingConverter or DensityConversions.
 */
package talvator.dars;

import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.geometry.Size;
import androidx.compose.ui.graphics.BlendMode;
import androidx.compose.ui.graphics.ColorFilter;
import androidx.compose.ui.graphics.CompositingStrategy;
import androidx.compose.ui.graphics.GraphicsLayerScope;
import androidx.compose.ui.graphics.GraphicsLayerScopeKt;
import androidx.compose.ui.graphics.RenderEffect;
import androidx.compose.ui.unit.DpRect;

import org.jetbrains.annotations.Nullable;

// Default implementations of GraphicsLayerScope and density members.
public final class GraphicsLayerScopeHelper {
    /**
     * The scope is not read; every call returns the same library-wide default shadow color.
     */
    public static long getDefaultShadowColor(GraphicsLayerScope scope) {
        return GraphicsLayerScopeKt.getDefaultShadowColor();
    }

    /**
     * Blend modes and compositing strategies are carried as int values, hence the int return type.
     */
    public static int getBlendMode(GraphicsLayerScope scope) {
        return 3; // BlendMode.SrcOver
    }

    @Nullable
    public static ColorFilter getColorFilter(GraphicsLayerScope scope) {
        // Null means no color filter is applied.
        return null;
    }

    public static int getCompositingStrategy(GraphicsLayerScope scope) {
        return 0; // CompositingStrategy.Auto
    }

    @Nullable
    public static RenderEffect getRenderEffect(GraphicsLayerScope scope) {
        // Null means the layer gets no render effect.
        return null;
    }

    public static long getUnspecifiedSize(GraphicsLayerScope scope) {
        // Size packs width and height into one long, and Unspecified marks a size with no known
        // value.
        return 9205357640488583168L; // Size.Unspecified
    }

    /**
     * Returns the same value as getDefaultShadowColor, through the same library call.
     */
    public static long getDefaultShadowColorValue(GraphicsLayerScope scope) {
        return GraphicsLayerScopeKt.getDefaultShadowColor();
    }

    /**
     * The argument is dropped: this setter and the others below store nothing, so the getters keep
     * returning their defaults.
     */
    public static void setTransformOriginValue(GraphicsLayerScope scope, long value) {
    }

    public static void setCompositingStrategyValue(GraphicsLayerScope scope, int value) {
    }

    public static void setColorFilter(GraphicsLayerScope scope, @Nullable ColorFilter value) {
    }

    public static void setBlendModeValue(GraphicsLayerScope scope, int value) {
    }

    public static void setRenderEffect(GraphicsLayerScope scope, @Nullable RenderEffect value) {
    }

    public static void setSizeValue(GraphicsLayerScope scope, long value) {
    }

    /**
     * sp values travel as packed long TextUnits and dp values as floats, matching the delegate's
     * signatures.
     */
    public static float spToDp(GraphicsLayerScope scope, long value) {
        return FontScalingConverter.spToDp(scope, value);
    }

    public static long dpToSp(GraphicsLayerScope scope, float value) {
        return FontScalingConverter.dpToSp(scope, value);
    }

    /**
     * Pixel rounding and unit conversion go to DensityConversions, with the scope passed through
     * unchanged.
     */
    public static int roundTextUnitToPx(GraphicsLayerScope scope, long value) {
        return DensityConversions.roundTextUnitToPx(scope, value);
    }

    public static int roundDpToPx(GraphicsLayerScope scope, float value) {
        return DensityConversions.roundDpToPx(scope, value);
    }

    public static float spToPx(GraphicsLayerScope scope, long value) {
        return DensityConversions.spToPx(scope, value);
    }

    public static float dpToPx(GraphicsLayerScope scope, float value) {
        return DensityConversions.dpToPx(scope, value);
    }

    public static float pxToDp(GraphicsLayerScope scope, float value) {
        return DensityConversions.pxToDp(scope, value);
    }

    public static long intPxToSp(GraphicsLayerScope scope, int value) {
        return DensityConversions.intPxToSp(scope, value);
    }

    public static float intPxToDp(GraphicsLayerScope scope, int value) {
        return DensityConversions.intPxToDp(scope, value);
    }

    public static long pxToSp(GraphicsLayerScope scope, float value) {
        return DensityConversions.pxToSp(scope, value);
    }

    public static Rect dpRectToRect(GraphicsLayerScope scope, DpRect value) {
        return DensityConversions.dpRectToRect(scope, value);
    }

    /**
     * Size and DpSize are both packed into longs, so toDpSize and dpSizeToSize take and return
     * long.
     */
    public static long toDpSize(GraphicsLayerScope scope, long value) {
        return DensityConversions.toDpSize(scope, value);
    }

    public static long dpSizeToSize(GraphicsLayerScope scope, long value) {
        return DensityConversions.dpSizeToSize(scope, value);
    }

    /**
     * These short names add no logic; each forwards to its getter, so defaultShadowColor and
     * defaultShadowColorValue return the same color.
     */
    public static long defaultShadowColor(GraphicsLayerScope scope) {
        return getDefaultShadowColor(scope);
    }

    public static int blendMode(GraphicsLayerScope scope) {
        return getBlendMode(scope);
    }

    /**
     * Always null, because getColorFilter returns null.
     */
    public static ColorFilter colorFilter(GraphicsLayerScope scope) {
        return getColorFilter(scope);
    }

    public static int compositingStrategy(GraphicsLayerScope scope) {
        return getCompositingStrategy(scope);
    }

    public static RenderEffect renderEffect(GraphicsLayerScope scope) {
        return getRenderEffect(scope);
    }

    public static long unspecifiedSize(GraphicsLayerScope scope) {
        return getUnspecifiedSize(scope);
    }

    public static long defaultShadowColorValue(GraphicsLayerScope scope) {
        return getDefaultShadowColorValue(scope);
    }

    /**
     * The apply methods forward to the empty setters, so they have no effect either.
     */
    public static void applyTransformOrigin(GraphicsLayerScope scope, long value) {
        setTransformOriginValue(scope, value);
    }

    public static void applyCompositingStrategy(GraphicsLayerScope scope, int value) {
        setCompositingStrategyValue(scope, value);
    }

    public static void applyColorFilter(GraphicsLayerScope scope, ColorFilter value) {
        setColorFilter(scope, value);
    }

    public static void applyBlendMode(GraphicsLayerScope scope, int value) {
        setBlendModeValue(scope, value);
    }

    public static void applyRenderEffect(GraphicsLayerScope scope, RenderEffect value) {
        setRenderEffect(scope, value);
    }

    public static void applySize(GraphicsLayerScope scope, long value) {
        setSizeValue(scope, value);
    }
}
