/*
 * Throws a message-less IllegalArgumentException on every call, whatever value is passed.
 */
package talvator.dars;

public final class ArgumentGuard {
    public static void throwIllegalArgument(Object value) {
        throw new IllegalArgumentException();
    }
}
