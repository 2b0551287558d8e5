/*
 * Offers a static entry point for Compose composition registration observers. As written, the
 * method ignores both arguments and always returns null, so callers must be ready for a null
 * handle.
 */
package talvator.dars;

import androidx.compose.runtime.ExperimentalComposeRuntimeApi;
import androidx.compose.runtime.RecomposerInfo;
import androidx.compose.runtime.tooling.CompositionObserverHandle;
import androidx.compose.runtime.tooling.CompositionRegistrationObserver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CompositionObservers {
    @ExperimentalComposeRuntimeApi
    @Nullable
    public static CompositionObserverHandle registerObserver(RecomposerInfo recomposerInfo, @NotNull CompositionRegistrationObserver compositionRegistrationObserver) {
        return null;
    }
}
