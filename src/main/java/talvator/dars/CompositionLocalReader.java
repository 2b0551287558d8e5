/*
 * Reads the value bound to a CompositionLocal from a persistent map by forwarding to
 * CompositionLocalMapKt.read. The first parameter is the map itself, and the value comes
 * back as Object, so callers must cast it to the local's type.
 */
package talvator.dars;

import androidx.compose.runtime.CompositionLocal;
import androidx.compose.runtime.CompositionLocalMapKt;
import androidx.compose.runtime.PersistentCompositionLocalMap;

import org.jetbrains.annotations.NotNull;

/**
 * Reads a composition-local value from a persistent composition-local map
 * through the public Compose runtime read(...) entry point.
 */
public final class CompositionLocalReader {

    public static Object readLocal(PersistentCompositionLocalMap map,
                                   @NotNull CompositionLocal local) {
        return CompositionLocalMapKt.read(map, local);
    }
}
