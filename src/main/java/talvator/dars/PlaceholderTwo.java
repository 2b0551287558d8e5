/*
 * Declares an empty public final class that has no fields or methods.
 */
package talvator.dars;

public final class PlaceholderTwo {}
