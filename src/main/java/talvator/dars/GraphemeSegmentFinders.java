/*
 * Builds an Android GraphemeClusterSegmentFinder for the given text and paint through a single
 * static factory method.
 */
package talvator.dars;

import android.text.GraphemeClusterSegmentFinder;
import android.text.TextPaint;

public final class GraphemeSegmentFinders {
    public static GraphemeClusterSegmentFinder newGraphemeSegmentFinder(CharSequence text, TextPaint textPaint) {
        return new GraphemeClusterSegmentFinder(text, textPaint);
    }
}
