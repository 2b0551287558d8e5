/*
 * Declares an empty final class that holds no state.
 */
package talvator.dars;

public final class Placeholder32 {
}
