/*
 * Returns the blocking font loading strategy value for every call; the font argument is never
 * read.
 */
package talvator.dars;

import androidx.compose.ui.text.font.Font;
import androidx.compose.ui.text.font.FontLoadingStrategy;

/**
 * Reports the blocking font loading strategy for any font.
 */
public final class BlockingFontHelper {
    public static int blockingLoadStrategy(Font receiver) { return 0; // FontLoadingStrategy.Blocking
    }
}
