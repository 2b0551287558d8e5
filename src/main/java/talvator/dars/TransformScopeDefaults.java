/*
 * Fills in default arguments for TransformScope.transformBy_d_4ec7I. Each set bit in the mask
 * replaces one argument with its default before the call is forwarded.
 */
package talvator.dars;

import androidx.compose.foundation.gestures.TransformScope;
import androidx.compose.ui.geometry.Offset;

public final class TransformScopeDefaults {
    /** Calls transformBy, substituting the default for each argument whose bit is set in the mask. */
    public static void transformByDefault(TransformScope transformScope, float zoomChange, long panChange, float rotationChange, int defaultsMask, Object marker) {
        // A non-null marker is rejected before any argument is changed.
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: transformBy-d-4ec7I");
        }
        // Example: mask 5 sets bits 1 and 4, so zoom becomes 1.0 and rotation 0.0, while the given
        // pan is kept.
        if ((defaultsMask & 1) != 0) {
            zoomChange = 1.0f;
        }
        // Bit 2 swaps the pan for the zero Offset.
        long pan = 0 != (defaultsMask & 2) ? 0L /* Offset.Zero */ : panChange;
        if ((defaultsMask & 4) != 0) {
            rotationChange = 0.0f;
        }
        // transformBy's JVM name is mangled (transformBy-d-4ec7I): Java reaches it through a method
        // handle.
        try {
            java.lang.invoke.MethodHandles.publicLookup().findVirtual(TransformScope.class, "transformBy-d-4ec7I",
                    java.lang.invoke.MethodType.methodType(void.class, float.class, long.class, float.class))
                    .invoke(transformScope, zoomChange, pan, rotationChange);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }
}
