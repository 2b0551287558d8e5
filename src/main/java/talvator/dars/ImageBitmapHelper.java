/*
 * Reads pixels from an ImageBitmap into an int array, using a default for each argument whose bit
 * is set in defaultMask.
 */
package talvator.dars;

import androidx.compose.ui.graphics.ImageBitmap;

public final class ImageBitmapHelper {

    public static void readPixels(
            ImageBitmap imageBitmap,
            int[] buffer,
            int startX,
            int startY,
            int width,
            int height,
            int bufferOffset,
            int stride,
            int defaultMask,
            Object defaultsMarker
    ) {
        // A non-null defaultsMarker always throws, so callers pass null.
        if (defaultsMarker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: readPixels");
        }
        int resolvedStartX = (defaultMask & 2) != 0 ? 0 : startX;
        int resolvedStartY = (defaultMask & 4) != 0 ? 0 : startY;
        int resolvedWidth = (defaultMask & 8) != 0 ? imageBitmap.getWidth() : width;
        int resolvedHeight = (defaultMask & 0x10) != 0 ? imageBitmap.getHeight() : height;
        int resolvedBufferOffset = (defaultMask & 0x20) != 0 ? 0 : bufferOffset;
        // Stride follows the resolved width, so a defaulted width also sets the stride. With
        // defaultMask 0x7E on a 100 by 50 bitmap, the read covers region (0, 0, 100, 50) at offset 0
        // with stride 100. Bit 1 is never tested, so buffer has no default.
        int resolvedStride = (defaultMask & 0x40) != 0 ? resolvedWidth : stride;
        imageBitmap.readPixels(buffer, resolvedStartX, resolvedStartY, resolvedWidth, resolvedHeight, resolvedBufferOffset, resolvedStride);
    }
}
