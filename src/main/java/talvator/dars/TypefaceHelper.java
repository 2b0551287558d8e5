/*
 * Wraps the Typeface.Builder constructor that loads a font from an asset path through the given
 * AssetManager.
 */
package talvator.dars;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public final class TypefaceHelper {
    public static Typeface.Builder createTypefaceBuilder(AssetManager assetManager, String path) {
        return new Typeface.Builder(assetManager, path);
    }
}
