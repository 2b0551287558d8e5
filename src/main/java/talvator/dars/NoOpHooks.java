/*
 * Holds one static method that does nothing and returns immediately.
 */
package talvator.dars;

public final class NoOpHooks {
    public static void noOp() {
    }
}
