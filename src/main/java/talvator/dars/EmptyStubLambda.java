/*
 * Declares an empty final class with no fields, methods or state.
 */
package talvator.dars;

public final class EmptyStubLambda {
}
