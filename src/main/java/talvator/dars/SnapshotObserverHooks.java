package talvator.dars;

import androidx.compose.runtime.snapshots.Snapshot;
import androidx.compose.runtime.snapshots.tooling.SnapshotInstanceObservers;
import androidx.compose.runtime.snapshots.tooling.SnapshotObserver;

import atak.core.aqp;
import atak.core.aqq;

import java.util.Set;

public final class SnapshotObserverHooks {
    @aqq
    public static SnapshotInstanceObservers createInstanceObservers(SnapshotObserver snapshotObserver, @aqq Snapshot parent, boolean captureInstanceObservers) {
        return null;
    }

    public static void onSnapshotCreated(SnapshotObserver snapshotObserver, @aqp Snapshot snapshot, @aqp Set snapshotsStack) {
    }

    public static void onNestedSnapshot(SnapshotObserver snapshotObserver, @aqp Snapshot snapshot, @aqq Snapshot parent, @aqq SnapshotInstanceObservers instanceObservers) {
    }

    public static void onSnapshotDisposed(SnapshotObserver snapshotObserver, @aqp Snapshot snapshot) {
    }
}
