/*
 * merge forwards to mergeRecords, which ignores the policy and all three records and returns null.
 * In Compose, a null merge result means the conflicting writes could not be merged.
 */
package talvator.dars;

import androidx.compose.runtime.SnapshotMutationPolicy;

import org.jetbrains.annotations.Nullable;

public final class SnapshotPolicyAccessors {
    @Nullable
    public static Object mergeRecords(SnapshotMutationPolicy policy, Object previous, Object current, Object applied) {
        return null;
    }

    public static Object merge(SnapshotMutationPolicy policy, Object previous, Object current, Object applied) {
        return mergeRecords(policy, previous, current, applied);
    }
}
