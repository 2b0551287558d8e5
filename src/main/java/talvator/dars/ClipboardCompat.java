/*
 * Static clipboard helpers. getClipEntry always returns null, setClipEntry has no effect, and
 * getNativeClipboard always throws UnsupportedOperationException. Only hasClipText reads the
 * Compose ClipboardManager, answering true when its text is non-null and has at least one
 * character.
 */
package talvator.dars;

import androidx.compose.ui.platform.ClipEntry;
import androidx.compose.ui.platform.ClipboardManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static helpers for Compose {@link ClipboardManager}.
 */
public final class ClipboardCompat {

    public static @Nullable ClipEntry getClipEntry(ClipboardManager clipboardManager) {
        return null;
    }

    public static void setClipEntry(ClipboardManager clipboardManager, @Nullable ClipEntry clipEntry) {
    }

    @NotNull
    public static android.content.ClipboardManager getNativeClipboard(ClipboardManager clipboardManager) {
        throw new UnsupportedOperationException("This platform does not offer a native Clipboard");
    }

    public static boolean hasClipText(ClipboardManager clipboardManager) {
        // Null and zero-length text both count as no clip text.
        CharSequence text = clipboardManager.getText();
        return text != null && text.length() > 0;
    }
}
