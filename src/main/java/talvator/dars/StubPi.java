/*
 * Declares an empty final class that has no fields, methods or behaviour.
 */
package talvator.dars;

public final class StubPi {}
