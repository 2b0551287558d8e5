/*
 * Static bridges onto the Compose runtime, with no state of their own. Nine changedX helpers
 * forward a value to the matching Composer.changed overload. The no-argument methods have empty
 * bodies and only hold Compose opt-in annotations. compositeKeyHash narrows the composer's long
 * composite key hash to an int.
 */
package talvator.dars;

import androidx.compose.runtime.ComposeCompilerApi;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.InternalComposeApi;

import org.jetbrains.annotations.Nullable;

import kotlin.ReplaceWith;

public final class ComposerChecks {

    @ComposeCompilerApi
    public static boolean changedBoolean(Composer composer, boolean value) {
        // Every changedX helper calls the same-typed overload of Composer.changed, which compares
        // the value with the one remembered at the composer's current slot, stores the new one and
        // returns true when they differ; the primitive overloads compare without boxing.
        return composer.changed(value);
    }

    @ComposeCompilerApi
    public static boolean changedChar(Composer composer, char value) {
        return composer.changed(value);
    }

    @ComposeCompilerApi
    public static boolean changedFloat(Composer composer, float value) {
        return composer.changed(value);
    }

    @ComposeCompilerApi
    public static boolean changedLong(Composer composer, long value) {
        return composer.changed(value);
    }

    @ComposeCompilerApi
    public static boolean changedByte(Composer composer, byte value) {
        return composer.changed(value);
    }

    @ComposeCompilerApi
    public static boolean changedDouble(Composer composer, double value) {
        return composer.changed(value);
    }

    @ComposeCompilerApi
    public static boolean changedShort(Composer composer, short value) {
        return composer.changed(value);
    }

    @ComposeCompilerApi
    public static boolean changedInt(Composer composer, int value) {
        return composer.changed(value);
    }

    @ComposeCompilerApi
    public static boolean changedObject(Composer composer, @Nullable Object value) {
        // The Object overload compares with equals, so a fresh instance that equals the remembered
        // one reports no change; null is accepted.
        return composer.changed(value);
    }

    // Empty carriers of the Compose API opt-in annotations.
    @ComposeCompilerApi
    public static void firstCompilerApiMarker() {
    }

    @InternalComposeApi
    public static void firstInternalApiMarker() {
    }

    @InternalComposeApi
    public static void secondInternalApiMarker() {
    }

    /**
     * Besides the internal-API opt-in, it carries a Kotlin deprecation that points callers to
     * compositeKeyHashCode; calling it does nothing.
     */
    @kotlin.Deprecated(message = "Prefer the higher-precision compositeKeyHashCode instead", replaceWith = @ReplaceWith(expression = "compositeKeyHashCode", imports = {}))
    @InternalComposeApi
    public static void deprecatedKeyHashMarker() {
    }

    @ComposeCompilerApi
    public static void secondCompilerApiMarker() {
    }

    @ComposeCompilerApi
    public static void thirdCompilerApiMarker() {
    }

    @ComposeCompilerApi
    public static void fourthCompilerApiMarker() {
    }

    @InternalComposeApi
    public static void thirdInternalApiMarker() {
    }

    @ComposeCompilerApi
    public static void fifthCompilerApiMarker() {
    }

    @ComposeCompilerApi
    public static void sixthCompilerApiMarker() {
    }

    public static int compositeKeyHash(Composer composer) {
        // Long.hashCode XORs the high and low 32 bits, so distinct long hashes can collide:
        // 0x0000000100000001 gives 1 ^ 1 = 0, the same int as a hash of 0.
        return Long.hashCode(composer.getCompositeKeyHashCode());
    }
}
