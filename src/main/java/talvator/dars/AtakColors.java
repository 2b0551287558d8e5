/*
 * Holds a fixed palette of Compose colors. Each color is created once, at class load, through
 * ColorKt.Color from a literal and kept as the packed long that Compose's Color value class wraps.
 * The static getters return that stored long without any work.
 */
package talvator.dars;

import androidx.compose.ui.graphics.ColorKt;

public final class AtakColors {

    /**
     * Changing a literal here changes the color seen by every caller of the matching getter.
     */
    private static final long PrimaryGreen = ColorKt.Color(0xFF00FF41L);
    private static final long PrimaryDeep = ColorKt.Color(0xFF00CC33L);
    private static final long PanelBackground = ColorKt.Color(0xFF020101L);
    private static final long CardBackground = ColorKt.Color(0xFF0D0D0DL);
    private static final long Outline = ColorKt.Color(0xFF2A2A2AL);
    private static final long MutedText = ColorKt.Color(0xFF888888L);
    private static final long ValueText = ColorKt.Color(0xFFAAAAAAL);
    private static final long White = ColorKt.Color(0xFFFFFFFFL);
    private static final long HintText = ColorKt.Color(0xFF3A3A3AL);
    private static final long Coral = ColorKt.Color(0xFFF44336L);
    private static final long Gold = ColorKt.Color(0xFFFFC107L);
    private static final long Slate = ColorKt.Color(0xFF4FC3F7L);
    /**
     * Built from the same literal as Coral, so getCoralLight and getCoral return equal values.
     */
    private static final long CoralLight = ColorKt.Color(0xFFF44336L);

    public static final long getSlate() {
        return Slate;
    }

    public static final long getCoralLight() {
        return CoralLight;
    }

    public static final long getGold() {
        return Gold;
    }

    public static final long getPanelBackground() {
        return PanelBackground;
    }

    public static final long getOutline() {
        return Outline;
    }

    public static final long getCardBackground() {
        return CardBackground;
    }

    public static final long getPrimaryGreen() {
        return PrimaryGreen;
    }

    public static final long getPrimaryDeep() {
        return PrimaryDeep;
    }

    public static final long getHintText() {
        return HintText;
    }

    public static final long getMutedText() {
        return MutedText;
    }

    public static final long getValueText() {
        return ValueText;
    }

    public static final long getCoral() {
        return Coral;
    }

    public static final long getWhite() {
        return White;
    }
}
