/*
 * Static hooks shaped like Compose SnapshotObserver callbacks that ignore every argument.
 * createInstanceObservers returns null, and the created, nested and disposed callbacks have empty
 * bodies, so calling them changes no state and records nothing about the snapshots passed in.
 */
package talvator.dars;

import androidx.compose.runtime.snapshots.Snapshot;
import androidx.compose.runtime.snapshots.tooling.SnapshotInstanceObservers;
import androidx.compose.runtime.snapshots.tooling.SnapshotObserver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Set;

public final class SnapshotObserverHooks {
    @Nullable
    public static SnapshotInstanceObservers createInstanceObservers(SnapshotObserver snapshotObserver, @Nullable Snapshot parent, boolean captureInstanceObservers) {
        // Returns null whatever captureInstanceObservers and parent are.
        return null;
    }

    public static void onSnapshotCreated(SnapshotObserver snapshotObserver, @NotNull Snapshot snapshot, @NotNull Set snapshotsStack) {
    }

    public static void onNestedSnapshot(SnapshotObserver snapshotObserver, @NotNull Snapshot snapshot, @Nullable Snapshot parent, @Nullable SnapshotInstanceObservers instanceObservers) {
    }

    public static void onSnapshotDisposed(SnapshotObserver snapshotObserver, @NotNull Snapshot snapshot) {
    }
}
