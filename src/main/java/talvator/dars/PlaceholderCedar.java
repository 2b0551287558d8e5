/*
 * Declares an empty final class that holds no fields and no methods.
 * Declares an empty final class with no fields, methods or behavior.
 */
package talvator.dars;

public final class PlaceholderCedar {}
