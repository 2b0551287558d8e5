/*
 * Declares an empty final class that carries no behaviour.
 */
package talvator.dars;

public final class Placeholder15 {
}
