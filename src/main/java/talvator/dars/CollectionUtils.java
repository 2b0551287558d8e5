/*
 * Provides a set-difference helper, an Observer that turns each new set value into separate added
 * and removed callbacks, and a byte-array length scan that stops at the first zero byte.
 */
package talvator.dars;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class CollectionUtils {

    public static class SetChangeDiff<T> {
        final Set<T> added;
        final Set<T> removed;

        /**
         * added holds elements of the new set that are absent from the old one, and removed holds
         * the reverse. Example: new {a,b} against old {b,c} gives added {a} and removed {c}.
         */
        SetChangeDiff(Set<? extends T> current, Set<? extends T> previous) {
            this.added = CollectionUtils.difference(current, previous);
            this.removed = CollectionUtils.difference(previous, current);
        }
    }

    public static class SetObserver<T> implements Observer<Set<T>> {
        /**
         * Starts empty, so the first observed set reports every element as added.
         */
        Set<T> previous = Collections.emptySet();

        public void onAdded(Collection<T> collection) {
        }

        // Reports the elements added and removed since the previously observed set.
        @Override
        public void onChanged(@Nullable Set<T> set) {
            SetChangeDiff<T> setChangeDiff = new SetChangeDiff<>(set, this.previous);
            if (!setChangeDiff.added.isEmpty()) {
                onAdded(setChangeDiff.added);
            }
            if (!setChangeDiff.removed.isEmpty()) {
                onRemoved(setChangeDiff.removed);
            }
            // Stored after the callbacks, so overrides of onAdded and onRemoved still see the old
            // value in previous.
            this.previous = set;
        }

        public void onRemoved(Collection<T> collection) {
        }
    }

    /**
     * Returns a new HashSet, so callers may change the result without touching either input.
     */
    private static <E> Set<E> difference(Set<? extends E> from, Set<? extends E> excluded) {
        HashSet<E> hashSet = new HashSet<>();
        for (E e : from) {
            if (!excluded.contains(e)) {
                hashSet.add(e);
            }
        }
        return hashSet;
    }

    public static int nullTerminatedLength(byte[] bytes) {
        if (bytes == null) {
            return 0;
        }
        int i = 0;
        // Returns the index of the first zero byte, or the full length when there is none.
        // Example: {65,66,0,67} gives 2.
        while (i < bytes.length && bytes[i] != 0) {
            i++;
        }
        return i;
    }
}
