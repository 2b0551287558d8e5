package talvator.dars;

import androidx.compose.foundation.text.KeyboardOptions;
import androidx.compose.foundation.text.input.InputTransformation;
import androidx.compose.ui.semantics.SemanticsPropertyReceiver;

import atak.core.aqp;
import atak.core.aqq;

public final class TextInputTransforms {

    @aqq
    public static KeyboardOptions getKeyboardOptions(InputTransformation inputTransformation) {
        return null;
    }

    public static void applySemantics(InputTransformation inputTransformation, @aqp SemanticsPropertyReceiver semanticsPropertyReceiver) {
    }
}
