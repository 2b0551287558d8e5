/*
 * Gives a static way to build an Android Typeface.Builder from a file descriptor.
 */
package talvator.dars;

import android.graphics.Typeface;

import java.io.FileDescriptor;

public final class TypefaceBuilderFactory2 {
    public static Typeface.Builder createBuilder(FileDescriptor fd) {
        return new Typeface.Builder(fd);
    }
}
