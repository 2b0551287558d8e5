/*
 * No-op defaults for an InputTransformation: no keyboard options, and no semantics set on the
 * receiver.
 */
package talvator.dars;

import androidx.compose.foundation.text.KeyboardOptions;
import androidx.compose.foundation.text.input.InputTransformation;
import androidx.compose.ui.semantics.SemanticsPropertyReceiver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TextInputTransforms {

    @Nullable
    public static KeyboardOptions getKeyboardOptions(InputTransformation inputTransformation) {
        // Always null, whatever transformation is given.
        return null;
    }

    /**
     * Leaves the semantics receiver unchanged.
     */
    public static void applySemantics(InputTransformation inputTransformation, @NotNull SemanticsPropertyReceiver semanticsPropertyReceiver) {
    }
}
