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
    public static State resolveWithDefaults(FontFamily.Resolver resolver, FontFamily fontFamily, FontWeight fontWeight, int fontStyle, int fontSynthesis, int defaultMask, Object handler) {
        // A non-null handler is refused with UnsupportedOperationException before resolving. For
        // example, mask 0x6 keeps the caller's family and synthesis while weight and style become
        // normal.
        if (handler != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: resolve-DPcqOEQ");
        }
        // Each set bit of the mask selects the default for that argument.
        return resolver.resolve_DPcqOEQ(
                (defaultMask & 0x1) != 0 ? (null) : (fontFamily),
                (defaultMask & 0x2) != 0 ? (FontWeight.Companion.getNormal()) : (fontWeight),
                (defaultMask & 0x4) != 0 ? (FontStyle.Companion.getNormal___LCdwA()) : (fontStyle),
                (defaultMask & 0x8) != 0 ? (FontSynthesis.Companion.getAll_GVVA2EU()) : (fontSynthesis)
        );
    }
}
