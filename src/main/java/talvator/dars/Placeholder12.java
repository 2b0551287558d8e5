/*
 * Declares an empty final class; nothing in it runs.
 */
package talvator.dars;

public final class Placeholder12 {
}
