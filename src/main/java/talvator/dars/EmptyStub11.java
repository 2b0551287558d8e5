/*
 * Declares an empty final class with no members or behaviour.
 * Defines an empty final class that holds no state or behavior.
 */
package talvator.dars;

public final class EmptyStub11 {}
