/*
 * Builds a new android.graphics.RenderNode on each call, passing the name straight to its
 * constructor.
 */
package talvator.dars;

import android.graphics.RenderNode;

/** Factory for Android framework RenderNode instances. */
public final class RenderNodeFactory {
    /** Create a RenderNode; the name is used for debugging. */
    public static RenderNode create(String name) {
        return new RenderNode(name);
    }
}
