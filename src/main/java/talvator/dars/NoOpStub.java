/*
 * Provides one static method whose body does nothing and returns at once.
 */
package talvator.dars;

public final class NoOpStub {

	public static void noOp() {
		// intentionally empty
	}
}
