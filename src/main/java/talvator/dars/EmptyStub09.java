/*
 * Declares a public final class whose body is entirely empty here.
 */
package talvator.dars;

public final class EmptyStub09 {
}
