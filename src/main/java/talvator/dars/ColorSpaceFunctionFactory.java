/*
 * Builds an android ColorSpace.Rgb from primaries and a white point, DoubleUnaryOperator OETF and
 * EOTF functions, and a min and max component range, all passed straight to its constructor.
 */
package talvator.dars;

import android.graphics.ColorSpace;

import java.util.function.DoubleUnaryOperator;

public final class ColorSpaceFunctionFactory {
    public static ColorSpace.Rgb createRgbColorSpaceWithTransfer(
            String name,
            float[] primaries,
            float[] whitePoint,
            DoubleUnaryOperator oetf,
            DoubleUnaryOperator eotf,
            float min,
            float max
    ) {
        return new ColorSpace.Rgb(name, primaries, whitePoint, oetf, eotf, min, max);
    }
}
