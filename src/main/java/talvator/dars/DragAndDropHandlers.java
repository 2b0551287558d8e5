/*
 * Supplies static handlers for the drag-and-drop events of a DragAndDropTarget: drop, move, enter,
 * end, start and exit. Every body is empty and never reads its target or event, so routing events
 * to these handlers makes each one pass with no effect and no result.
 */
package talvator.dars;

import androidx.compose.ui.draganddrop.DragAndDropEvent;
import androidx.compose.ui.draganddrop.DragAndDropTarget;

import org.jetbrains.annotations.NotNull;

/** No-op default callbacks for {@link DragAndDropTarget}. */
public final class DragAndDropHandlers {

    public static void onDrop(DragAndDropTarget target, @NotNull DragAndDropEvent event) {
    }

    public static void onMoved(DragAndDropTarget target, @NotNull DragAndDropEvent event) {
    }

    public static void onEntered(DragAndDropTarget target, @NotNull DragAndDropEvent event) {
    }

    public static void onEnded(DragAndDropTarget target, @NotNull DragAndDropEvent event) {
    }

    public static void onStarted(DragAndDropTarget target, @NotNull DragAndDropEvent event) {
    }

    public static void onExited(DragAndDropTarget target, @NotNull DragAndDropEvent event) {
    }
}
