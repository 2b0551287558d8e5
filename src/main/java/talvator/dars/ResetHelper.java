/*
 * Provides a static reset method whose body is empty, so calling it changes nothing.
 */
package talvator.dars;

public final class ResetHelper {
    /** Does nothing. */
    public static void reset() {
    }
}
