/*
 * Provides a static run method that does nothing when it is called.
 */
package talvator.dars;

public final class NoOp {
    public static void run() {}
}
