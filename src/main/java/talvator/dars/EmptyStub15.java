/*
 * Declares an empty final class with no members or behaviour.
 * Declares a public final class whose body is entirely empty here.
 */
package talvator.dars;

public final class EmptyStub15 {}
