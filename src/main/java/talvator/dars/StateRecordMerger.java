/*
 * Merges snapshot state records through a wrapper that forwards all four arguments unchanged to
 * mergeRecords.
 */
package talvator.dars;

import androidx.compose.runtime.snapshots.StateObject;
import androidx.compose.runtime.snapshots.StateRecord;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StateRecordMerger {

    public static StateRecord mergeRecordsWrapper(StateObject state,
            StateRecord previous,
            StateRecord current,
            StateRecord applied) {
        return mergeRecords(state, previous, current, applied);
    }

    @Nullable
    public static StateRecord mergeRecords(StateObject state,
            @NotNull StateRecord previous,
            @NotNull StateRecord current,
            @NotNull StateRecord applied) {
        // Whatever the state and the previous, current and applied records, no merged record is
        // produced and the result is null.
        return null;
    }
}
