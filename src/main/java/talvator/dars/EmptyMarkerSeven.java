/*
 * Declares an empty final class with no fields, no methods and only the implicit constructor.
 */
package talvator.dars;

public final class EmptyMarkerSeven {
}
