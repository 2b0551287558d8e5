/*
 * Declares a final class whose static reset method does nothing.
 */
package talvator.dars;

public final class EmptyMarkerOne {
    public static void reset() {}
}
