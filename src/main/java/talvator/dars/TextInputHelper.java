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

import atak.core.aqp;

import kotlin.jvm.functions.Function1;

public final class TextInputHelper {

    public static void startInput(PlatformTextInputService service,
            @aqp TextFieldValue value,
            @aqp OffsetMapping offsetMapping,
            @aqp TextLayoutResult textLayoutResult,
            @aqp Function1 onEditCommand,
            @aqp Rect innerBounds,
            @aqp Rect outerBounds) {
    }

    public static void stopInput(PlatformTextInputService service) {
    }

    public static void notifyFocusedRect(PlatformTextInputService service, @aqp Rect focusedRect) {
    }
}
