package talvator.dars;

import androidx.compose.runtime.SnapshotMutationPolicy;

import atak.core.aqq;

public final class SnapshotPolicyAccessors {
    @aqq
    public static Object mergeRecords(SnapshotMutationPolicy policy, Object previous, Object current, Object applied) {
        return null;
    }

    public static Object merge(SnapshotMutationPolicy policy, Object previous, Object current, Object applied) {
        return mergeRecords(policy, previous, current, applied);
    }
}
