/*
 * Counts events by game tick inside a sliding window of at most 1200 ticks. Ticks are stored in
 * ascending order, and events on the same tick share one slot. Each slot keeps a running total, so
 * a window count is the difference of two such totals found by binary search. For example, with
 * ticks [10,12,15], totals [2,3,5], count(15, 4) finds slots 12..15 and returns 5 − 2 = 3. Live
 * slots run from head to head+size; pruning moves head forward, and discardedCount holds the
 * running total of the last pruned slot.
 */
package org.bridatro.pointblankevents.handler;

import java.util.Arrays;

/** Time-window counter with append-only storage and logarithmic count queries. */
final class RollingEventCounter {
    private static final int INITIAL_CAPACITY = 8;

    private long[] ticks = new long[INITIAL_CAPACITY];
    private long[] cumulativeCounts = new long[INITIAL_CAPACITY];
    private int head;
    private int size;
    private long totalCount;
    private long discardedCount;

    void add(final long tick) {
        // Binary search needs ascending ticks, so a tick earlier than the newest one wipes all
        // history.
        if (size > 0 && tick < ticks[head + size - 1]) {
            clear();
        }

        prune(tick);
        if (size > 0) {
            final int last = head + size - 1;
            // A repeat of the newest tick raises that slot's running total in place instead of
            // adding a slot.
            if (tick == ticks[last]) {
                totalCount++;
                cumulativeCounts[last] = totalCount;
                return;
            }
        }

        ensureAppendCapacity();
        final int index = head + size;
        ticks[index] = tick;
        cumulativeCounts[index] = ++totalCount;
        size++;
    }

    int count(final long now, final int withinTicks) {
        prune(now);
        if (size == 0) return 0;
        // Windows are limited to 1200 ticks, the same span prune keeps.
        final long firstTick = now - Math.max(0, Math.min(withinTicks, 1200));

        final int from = lowerBound(firstTick);
        final int to = upperBound(now);
        if (from >= to) return 0;

        // If the window starts at the first live slot, the total before it is the last pruned
        // slot's running total.
        final long before = from == head ? discardedCount : cumulativeCounts[from - 1];
        final long result = cumulativeCounts[to - 1] - before;
        // Results too large for an int are capped at Integer.MAX_VALUE.
        return result >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
    }

    private void clear() {
        head = 0;
        size = 0;
        totalCount = 0L;
        discardedCount = 0L;
    }

    private void prune(final long now) {
        final long oldest = now - 1200L;
        while (size > 0 && ticks[head] < oldest) {
            discardedCount = cumulativeCounts[head];
            head++;
            size--;
        }
        if (size == 0) {
            head = 0;
            // With nothing left, the base for later differences is the full total, so old events
            // are never counted again.
            discardedCount = totalCount;
        } else if (head >= ticks.length / 2) {
            compact();
        }
    }

    private int lowerBound(final long target) {
        int low = head;
        int high = head + size;
        while (low < high) {
            final int middle = (low + high) >>> 1;
            if (ticks[middle] < target) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    private int upperBound(final long target) {
        int low = head;
        int high = head + size;
        while (low < high) {
            final int middle = (low + high) >>> 1;
            if (ticks[middle] <= target) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    private void ensureAppendCapacity() {
        if (head + size < ticks.length) return;
        // Space freed by pruning is reclaimed before the arrays are doubled.
        if (head > 0) {
            compact();
            return;
        }

        final int capacity = ticks.length * 2;
        ticks = Arrays.copyOf(ticks, capacity);
        cumulativeCounts = Arrays.copyOf(cumulativeCounts, capacity);
    }

    private void compact() {
        System.arraycopy(ticks, head, ticks, 0, size);
        System.arraycopy(cumulativeCounts, head, cumulativeCounts, 0, size);
        head = 0;
    }
}
