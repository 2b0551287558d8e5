/*
 * Declares a final class with no declared fields or methods.
 */
package talvator.dars;

public final class EmptyStubAlpha {
}
