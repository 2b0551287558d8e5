/*
 * Empty final class with no members, fields or methods at all.
 */
package talvator.dars;

public final class NoOpHolderB0 { }
