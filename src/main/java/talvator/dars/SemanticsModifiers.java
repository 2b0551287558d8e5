package talvator.dars;

import androidx.compose.ui.Modifier;
import androidx.compose.ui.semantics.SemanticsModifier;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class SemanticsModifiers {

    public static int getNoneId(SemanticsModifier semanticsModifier) {
        return -1;
    }

    public static Modifier merge(SemanticsModifier semanticsModifier, Modifier modifier) {
        return ModifierHelper.combine(semanticsModifier, modifier);
    }

    public static boolean anyMatches(SemanticsModifier semanticsModifier, Function1 function1) {
        return ModifierElementOps.invokePredicate(semanticsModifier, function1);
    }

    public static boolean allMatch(SemanticsModifier semanticsModifier, Function1 function1) {
        return ModifierElementOps.invokeCheck(semanticsModifier, function1);
    }

    public static Object fold(SemanticsModifier semanticsModifier, Object obj, Function2 function2) {
        return ModifierElementOps.invokeFoldLeft(semanticsModifier, obj, function2);
    }

    public static Object foldRight(SemanticsModifier semanticsModifier, Object obj, Function2 function2) {
        return ModifierElementOps.invokeFoldRight(semanticsModifier, obj, function2);
    }

    public static int getIdCompat(SemanticsModifier semanticsModifier) {
        return getNoneId(semanticsModifier);
    }
}
