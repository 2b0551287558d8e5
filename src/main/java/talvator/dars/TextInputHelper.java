/*
 * Static text-input entry points that take a platform text input service plus a field value,
 * offset mapping, layout result, edit callback and bounds. Every method body is empty, so each
 * call returns at once and never touches the service or its arguments.
 */
package talvator.dars;

import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.text.TextLayoutResult;
import androidx.compose.ui.text.input.OffsetMapping;
import androidx.compose.ui.text.input.PlatformTextInputService;
import androidx.compose.ui.text.input.TextFieldValue;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.functions.Function1;

public final class TextInputHelper {

    public static void startInput(PlatformTextInputService service,
            @NotNull TextFieldValue value,
            @NotNull OffsetMapping offsetMapping,
            @NotNull TextLayoutResult textLayoutResult,
            @NotNull Function1 onEditCommand,
            @NotNull Rect innerBounds,
            @NotNull Rect outerBounds) {
    }

    public static void stopInput(PlatformTextInputService service) {
    }

    public static void notifyFocusedRect(PlatformTextInputService service, @NotNull Rect focusedRect) {
    }
}
