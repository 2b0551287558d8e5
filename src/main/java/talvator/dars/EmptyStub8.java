/*
 * Declares an empty final class with no members or behaviour.
 */
package talvator.dars;

public final class EmptyStub8 {}
