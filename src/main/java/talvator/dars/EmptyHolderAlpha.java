/*
 * An empty final class with no fields, methods or behaviour.
 */
package talvator.dars;

public final class EmptyHolderAlpha {
}
