/*
 * Defines an empty final class that holds no state or behavior.
 */
package talvator.dars;

public final class EmptyStub48 {
}
