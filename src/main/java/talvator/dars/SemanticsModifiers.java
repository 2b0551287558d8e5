/*
 * Static helpers for a SemanticsModifier. They report a fixed id of -1, and they forward merging,
 * predicate checks and folding to ModifierHelper and ModifierElementOps with the modifier as the
 * receiver.
 */
package talvator.dars;

import androidx.compose.ui.Modifier;
import androidx.compose.ui.semantics.SemanticsModifier;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class SemanticsModifiers {

    public static int getNoneId(SemanticsModifier semanticsModifier) {
        // Ignores its argument and always returns -1.
        return -1;
    }

    public static Modifier merge(SemanticsModifier semanticsModifier, Modifier modifier) {
        // Passes the semantics modifier first and the other modifier second, so the order of the
        // two is kept as given.
        return ModifierHelper.combine(semanticsModifier, modifier);
    }

    public static boolean anyMatches(SemanticsModifier semanticsModifier, Function1 predicate) {
        return ModifierElementOps.invokePredicate(semanticsModifier, predicate);
    }

    public static boolean allMatch(SemanticsModifier semanticsModifier, Function1 predicate) {
        return ModifierElementOps.invokeCheck(semanticsModifier, predicate);
    }

    public static Object fold(SemanticsModifier semanticsModifier, Object accumulator, Function2 operation) {
        return ModifierElementOps.invokeFoldLeft(semanticsModifier, accumulator, operation);
    }

    public static Object foldRight(SemanticsModifier semanticsModifier, Object accumulator, Function2 operation) {
        return ModifierElementOps.invokeFoldRight(semanticsModifier, accumulator, operation);
    }

    public static int getIdCompat(SemanticsModifier semanticsModifier) {
        // Delegates to getNoneId, so it also returns -1 for any modifier.
        return getNoneId(semanticsModifier);
    }
}
