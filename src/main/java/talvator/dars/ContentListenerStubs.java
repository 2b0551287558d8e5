/*
 * Offers static start, end, paste and drop callbacks that ignore their listener and return at
 * once.
 */
package talvator.dars;

import androidx.compose.foundation.content.ReceiveContentListener;

/** Listener callbacks that do nothing. */
public final class ContentListenerStubs {
    public static void onReceiveContentStart(ReceiveContentListener listener) {
    }

    public static void onReceiveContentEnd(ReceiveContentListener listener) {
    }

    public static void onReceiveContentPaste(ReceiveContentListener listener) {
    }

    public static void onReceiveContentDrop(ReceiveContentListener listener) {
    }
}
