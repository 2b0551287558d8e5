/*
 * Declares an empty final class that holds no state or behaviour.
 */
package talvator.dars;

public final class Placeholder9 {
}
