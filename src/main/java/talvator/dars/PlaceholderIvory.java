/*
 * Declares an empty final class that holds no fields and no methods.
 */
package talvator.dars;

public final class PlaceholderIvory {}
