/*
 * Declares an empty final class with no members or behaviour.
 * Declares a public final class with no fields or methods.
 */
package talvator.dars;

public final class EmptyStub13 {}
