/*
 * Wraps the android.graphics.ColorSpace.Rgb constructor that takes a name, primaries, a white
 * point and transfer parameters.
 */
package talvator.dars;

import android.graphics.ColorSpace;

public final class ColorSpaceFactory {
    public static ColorSpace.Rgb createRgbColorSpace(
            String name,
            float[] primaries,
            float[] whitePoint,
            ColorSpace.Rgb.TransferParameters transferParameters
    ) {
        return new ColorSpace.Rgb(name, primaries, whitePoint, transferParameters);
    }
}
