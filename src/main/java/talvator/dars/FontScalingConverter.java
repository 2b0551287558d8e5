/*
 * Converts between sp text units and dp using a linear font scale: sp times fontScale gives dp,
 * and dp divided by fontScale gives sp. The Compat variants delegate directly.
 */
package talvator.dars;

import androidx.compose.runtime.Stable;
import androidx.compose.ui.unit.Dp;
import androidx.compose.ui.unit.FontScaling;
import androidx.compose.ui.unit.TextUnit;
import androidx.compose.ui.unit.TextUnitKt;
import androidx.compose.ui.unit.TextUnitType;

public final class FontScalingConverter {
    @Stable
    public static float spToDp(FontScaling fontScalingLinear, long textUnit) {
        // Any unit other than sp, such as em, throws IllegalStateException.
        if ((textUnit & 0xFF00000000L) != 0x100000000L) { // unit type bits are not TextUnitType.Sp
            throw new IllegalStateException("Only Sp can convert to Px");
        }
        // Example: with fontScale 1.5, 10sp becomes 15dp.
        return Float.intBitsToFloat((int) textUnit) * fontScalingLinear.getFontScale();
    }

    public static float spToDpCompat(FontScaling fontScalingLinear, long textUnit) {
        return spToDp(fontScalingLinear, textUnit);
    }

    @Stable
    public static long dpToSp(FontScaling fontScalingLinear, float dp) {
        // Example: 15dp with fontScale 1.5 gives 10sp. A fontScale of zero makes the float
        // division give an infinite or NaN value.
        return TextUnitKt.getSp(dp / fontScalingLinear.getFontScale());
    }

    public static long dpToSpCompat(FontScaling fontScalingLinear, float dp) {
        return dpToSp(fontScalingLinear, dp);
    }
}
