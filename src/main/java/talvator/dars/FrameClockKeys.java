/*
 * Both methods return the Compose MonotonicFrameClock.Key, whatever clock is passed. getKey
 * delegates to getFrameClockKey, and the static block reads that key when the class loads.
 */
package talvator.dars;

import androidx.compose.runtime.MonotonicFrameClock;

import org.jetbrains.annotations.NotNull;

import kotlin.coroutines.CoroutineContext;

public final class FrameClockKeys {
    static {
        MonotonicFrameClock.Key key = MonotonicFrameClock.Key;
    }

    @NotNull
    public static CoroutineContext.Key<MonotonicFrameClock> getFrameClockKey(MonotonicFrameClock clock) {
        return MonotonicFrameClock.Key;
    }

    public static CoroutineContext.Key<MonotonicFrameClock> getKey(MonotonicFrameClock clock) {
        return getFrameClockKey(clock);
    }
}
