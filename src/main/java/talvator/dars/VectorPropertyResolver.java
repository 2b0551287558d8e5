/*
 * Resolves a vector property value, with resolveValue forwarding straight to resolveProperty.
 */
package talvator.dars;

import androidx.compose.ui.graphics.vector.VectorConfig;
import androidx.compose.ui.graphics.vector.VectorProperty;

import org.jetbrains.annotations.NotNull;

public final class VectorPropertyResolver {

    public static Object resolveValue(VectorConfig config, VectorProperty property, Object defaultValue) {
        return resolveProperty(config, property, defaultValue);
    }

    public static Object resolveProperty(VectorConfig config,
            @NotNull VectorProperty property,
            Object defaultValue) {
        // Config and property are never read, so the caller's default value always comes back as
        // is.
        return defaultValue;
    }
}
