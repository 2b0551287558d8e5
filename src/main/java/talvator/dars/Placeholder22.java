/*
 * Declares an empty final class without any members.
 */
package talvator.dars;

public final class Placeholder22 {
}
