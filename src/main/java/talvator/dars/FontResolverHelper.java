/*
 * Calls resolver.resolve_DPcqOEQ, replacing each argument whose bit is set in defaultMask with a
 * default: a null family, normal weight, normal style or all synthesis.
 */
package talvator.dars;

import androidx.compose.runtime.State;
import androidx.compose.ui.text.font.FontFamily;
import androidx.compose.ui.text.font.FontStyle;
import androidx.compose.ui.text.font.FontSynthesis;
import androidx.compose.ui.text.font.FontWeight;

public final class FontResolverHelper {
    public static State resolveWithDefaults(FontFamily.Resolver resolver, FontFamily fontFamily, FontWeight fontWeight, int fontStyle, int fontSynthesis, int defaultMask, Object defaultsMarker) {
        // A non-null defaultsMarker is refused with UnsupportedOperationException before resolving. For
        // example, mask 0x6 keeps the caller's family and synthesis while weight and style become
        // normal.
        if (defaultsMarker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: resolve-DPcqOEQ");
        }
        // Each set bit of the mask selects the default for that argument.
        // resolve's JVM name is mangled (resolve-DPcqOEQ), so Java reaches it through a method
        // handle; FontStyle.Normal is 0 and FontSynthesis.All is 0xFFFF as packed ints.
        try {
            return (State) java.lang.invoke.MethodHandles.publicLookup().findVirtual(FontFamily.Resolver.class, "resolve-DPcqOEQ",
                    java.lang.invoke.MethodType.methodType(State.class, FontFamily.class, FontWeight.class, int.class, int.class)).invoke(resolver,
                (defaultMask & 0x1) != 0 ? (null) : (fontFamily),
                (defaultMask & 0x2) != 0 ? (FontWeight.Companion.getNormal()) : (fontWeight),
                (defaultMask & 0x4) != 0 ? (0) : (fontStyle),
                (defaultMask & 0x8) != 0 ? (0xFFFF) : (fontSynthesis)
            );
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }
}
