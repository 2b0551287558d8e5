/*
 * Offers a static reset method whose body does nothing when called.
 */
package talvator.dars;

public final class Reset90 {
    public static void reset() {
    }
}
