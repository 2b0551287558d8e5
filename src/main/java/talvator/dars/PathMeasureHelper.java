/*
 * Calls PathMeasure.getSegment, forcing startWithMoveTo to true when bit 0x8 of the mask is set
 * and otherwise passing every argument through.
 */
package talvator.dars;

import androidx.compose.ui.graphics.Path;
import androidx.compose.ui.graphics.PathMeasure;

public final class PathMeasureHelper {
    public static boolean getSegmentWithDefaults(PathMeasure measure, float startDistance, float stopDistance, Path destination, boolean startWithMoveTo, int defaultMask, Object defaultsMarker) {
        // A non-null defaultsMarker throws before any measuring. Other mask bits are ignored, so the
        // distances and destination are always the caller's values.
        if (defaultsMarker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getSegment");
        }
        // Bit 0x8 of the mask selects the default (true) for startWithMoveTo.
        return measure.getSegment(startDistance, stopDistance, destination,
                (defaultMask & 0x8) != 0 ? (true) : (startWithMoveTo));
    }
}
