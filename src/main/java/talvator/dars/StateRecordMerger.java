/*
 * Merges snapshot state records through a wrapper that forwards all four arguments unchanged to
 * mergeRecords.
 */
package talvator.dars;

import androidx.compose.runtime.snapshots.StateObject;
import androidx.compose.runtime.snapshots.StateRecord;

import atak.core.aqp;
import atak.core.aqq;

public final class StateRecordMerger {

    public static StateRecord mergeRecordsWrapper(StateObject state,
            StateRecord previous,
            StateRecord current,
            StateRecord applied) {
        return mergeRecords(state, previous, current, applied);
    }

    @aqq
    public static StateRecord mergeRecords(StateObject state,
            @aqp StateRecord previous,
            @aqp StateRecord current,
            @aqp StateRecord applied) {
        // Whatever the state and the previous, current and applied records, no merged record is
        // produced and the result is null.
        return null;
    }
}
