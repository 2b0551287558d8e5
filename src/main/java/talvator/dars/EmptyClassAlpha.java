/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package talvator.dars;

public final class EmptyClassAlpha {
}
