/*
 * Wraps the Android Typeface.Builder constructor that reads a font from a file.
 */
package talvator.dars;

import android.graphics.Typeface;

import java.io.File;

public final class TypefaceBuilderFactory {

    public static Typeface.Builder createTypefaceBuilder(File file) {
        return new Typeface.Builder(file);
    }
}
