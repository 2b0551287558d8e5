/*
 * Declares an empty final class with no members and no behavior.
 */
package talvator.dars;

public final class EmptyClassKappa {
}
