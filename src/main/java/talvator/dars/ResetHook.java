/*
 * Offers a static reset method whose body does nothing at all.
 */
package talvator.dars;

public final class ResetHook {
    public static void reset() {
    }
}
