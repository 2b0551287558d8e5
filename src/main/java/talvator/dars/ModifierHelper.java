/*
 * Joins two Compose Modifiers into one and skips the join when the second is Modifier.Companion.
 * combineModifiers passes its arguments straight to combine.
 */
package talvator.dars;

import androidx.compose.ui.CombinedModifier;
import androidx.compose.ui.Modifier;

import org.jetbrains.annotations.NotNull;

/**
 * Thin helper for combining Modifiers: combining with the empty
 * {@code Modifier.Companion} returns the first modifier unchanged.
 */
public final class ModifierHelper {

    /**
     * Holds the companion instance, which combine compares by reference.
     */
    private static final Modifier EMPTY = Modifier.Companion;

    public static Modifier combineModifiers(Modifier modifier1, Modifier modifier2) {
        return combine(modifier1, modifier2);
    }

    @NotNull
    public static Modifier combine(Modifier modifier1, @NotNull Modifier modifier2) {
        // Only modifier2 is tested, so combine(a, Modifier) returns a, while combine(Modifier, b)
        // still builds CombinedModifier(Modifier, b).
        if (modifier2 == EMPTY) {
            return modifier1;
        }
        return new CombinedModifier(modifier1, modifier2);
    }
}
