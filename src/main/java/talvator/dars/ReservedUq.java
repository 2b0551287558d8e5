/*
 * Declares an empty final class with no fields or methods.
 */
package talvator.dars;

public final class ReservedUq {
}
