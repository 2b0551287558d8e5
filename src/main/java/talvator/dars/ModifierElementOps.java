/*
 * Static forms of Compose Modifier.Element's any, all, foldIn and foldOut, each applying a
 * caller's Kotlin function to the single element. The delegate forms forward to the invoke forms,
 * and chainWith joins an element to a tail modifier.
 */
package talvator.dars;

import androidx.compose.ui.Modifier;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Static forms of the default {@link Modifier.Element} operations.
 */
public final class ModifierElementOps {
    public static boolean invokePredicate(Modifier.Element element, @NotNull Function1 function) {
        // Unboxing throws NullPointerException for a null result and ClassCastException for a
        // non-Boolean one.
        return (Boolean) function.invoke(element);
    }

    /**
     * For a single element, any and all both reduce to the predicate, so both forms share one
     * body.
     */
    public static boolean invokeCheck(Modifier.Element element, @NotNull Function1 function) {
        return (Boolean) function.invoke(element);
    }

    public static Object invokeFoldLeft(Modifier.Element element, Object accumulator, @NotNull Function2 function) {
        // Accumulator first, as foldIn passes it.
        return function.invoke(accumulator, element);
    }

    public static Object invokeFoldRight(Modifier.Element element, Object accumulator, @NotNull Function2 function) {
        // Element first, as foldOut passes it.
        return function.invoke(element, accumulator);
    }

    public static boolean delegatePredicate(Modifier.Element element, Function1 function) {
        return invokePredicate(element, function);
    }

    public static boolean delegateCheck(Modifier.Element element, Function1 function) {
        return invokeCheck(element, function);
    }

    public static Object delegateFoldLeft(Modifier.Element element, Object accumulator, Function2 function) {
        return invokeFoldLeft(element, accumulator, function);
    }

    public static Object delegateFoldRight(Modifier.Element element, Object accumulator, Function2 function) {
        return invokeFoldRight(element, accumulator, function);
    }

    /**
     * The element followed by {@code tail}.
     */
    public static Modifier chainWith(Modifier.Element element, Modifier tail) {
        return ModifierHelper.combine(element, tail);
    }
}
