/*
 * isRefreshing ignores the given state and always returns false.
 */
package talvator.dars;

import androidx.compose.material3.pulltorefresh.PullToRefreshState;

public final class PullToRefreshStateAccessors {
    public static boolean isRefreshing(PullToRefreshState pullToRefreshState) {
        return false;
    }
}
