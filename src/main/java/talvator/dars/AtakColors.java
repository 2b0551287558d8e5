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
    private static final long PrimaryGreen = ColorKt.Color(4278255425L);
    private static final long PrimaryDeep = ColorKt.Color(4278242355L);
    private static final long WarmYellow = ColorKt.Color(4278321409L);
    private static final long Amber = ColorKt.Color(4279045389L);
    private static final long Orange = ColorKt.Color(4280953386L);
    private static final long SoftRed = ColorKt.Color(4287137928L);
    private static final long Pink = ColorKt.Color(4289374890L);
    private static final long White = ColorKt.Color(4294967295L);
    private static final long PurpleGrey = ColorKt.Color(4282006074L);
    private static final long Coral = ColorKt.Color(4294198070L);
    private static final long Gold = ColorKt.Color(4294951175L);
    private static final long Slate = ColorKt.Color(4283417591L);
    /**
     * Built from the same literal as Coral, so getCoralLight and getCoral return equal values.
     */
    private static final long CoralLight = ColorKt.Color(4294198070L);

    public static final long getSlate() {
        return Slate;
    }

    public static final long getCoralLight() {
        return CoralLight;
    }

    public static final long getGold() {
        return Gold;
    }

    public static final long getWarmYellow() {
        return WarmYellow;
    }

    public static final long getOrange() {
        return Orange;
    }

    public static final long getAmber() {
        return Amber;
    }

    public static final long getPrimaryGreen() {
        return PrimaryGreen;
    }

    public static final long getPrimaryDeep() {
        return PrimaryDeep;
    }

    public static final long getPurpleGrey() {
        return PurpleGrey;
    }

    public static final long getSoftRed() {
        return SoftRed;
    }

    public static final long getPink() {
        return Pink;
    }

    public static final long getCoral() {
        return Coral;
    }

    public static final long getWhite() {
        return White;
    }
}
