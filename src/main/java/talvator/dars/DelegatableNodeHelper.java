/*
 * Node attach and detach hooks with empty bodies, so calls do nothing.
 */
package talvator.dars;

import androidx.compose.ui.node.DelegatableNode;

public final class DelegatableNodeHelper {

    public static void attachNode(DelegatableNode node) {
    }

    public static void detachNode(DelegatableNode node) {
    }
}
