/*
 * Declares an empty final class; it has no members to use.
 */
package talvator.dars;

public final class Placeholder10 {
}
