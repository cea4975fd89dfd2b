/*
 * Immutable span between two instants, with factories, an overlap test, merging, and a
 * total-length computation over many spans that counts overlapped time once. totalMillis sorts by
 * start, then sumMillisFrom walks the list recursively, folding each overlapping span into the
 * current one and adding a span's length only once the next one no longer touches it.
 */
package com.torronix.ratpack.time2;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.torronix.ratpack.time.InstantUtil;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import ratpack.func.Pair;

public final class Interval {

    /**
     * Orders by start only; ties on start are not broken by end.
     */
    private final static Ordering<Interval> ORDERING = Ordering.natural().onResultOf(o -> o.start);

    public final Instant start;
    public final Instant end;

    private Interval(Instant start, Instant end) {
        this.start = start;
        this.end = end;
    }

    public static Interval ofDuration(Instant start, Duration duration) {
        return new Interval(start, start.plus(duration));
    }

    public static Interval of(Instant start, Instant end) {
        // checkState throws IllegalStateException when start is after end; equal instants give a
        // zero-length interval.
        Preconditions.checkState(start.compareTo(end) <= 0);
        return new Interval(start, end);
    }

    public static Interval fromPair(Pair<Instant, Instant> interval) {
        return of(interval.left, interval.right);
    }

    public static Interval ofMillis(long start, long end) {
        return of(Instant.ofEpochMilli(start), Instant.ofEpochMilli(end));
    }

    public Interval withEnd(Instant end) {
        return of(this.start, end);
    }

    public long durationMillis() {
        // Duration.toMillis truncates any sub-millisecond part.
        return Duration.between(start, end).toMillis();
    }

    /**
     * @return true if the end of the interval is in the past relative to the given clock.
     */
    public boolean isExpired(Clock clock) {
        return isAfterEnd(clock.instant());
    }

    public boolean isAfterEnd(Instant instant) {
        // Strictly after: an instant equal to end is not yet past the end.
        return instant.isAfter(end);
    }

    public boolean overlaps(Interval other) {
        // Bounds are inclusive, so intervals that only touch, like 0-10 ms and 10-20 ms, count as
        // overlapping and merge into 0-20 ms.
        return start.compareTo(other.end) <= 0 && end.compareTo(other.start) >= 0;
    }

    public Interval merge(Interval other) {
        assert overlaps(other);
        Instant newFrom = start.isBefore(other.start) ? start : other.start;
        Instant newTo = end.isAfter(other.end) ? end : other.end;
        return of(newFrom, newTo);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Interval interval = (Interval) o;
        return start.equals(interval.start) && end.equals(interval.end);
    }

    @Override
    public int hashCode() {
        int result = start.hashCode();
        result = 31 * result + end.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Interval{" +
                "from=" + start +
                ", to=" + end +
                '}';
    }

    /**
     * Returns a new interval that starts at the earliest of this or other
     * and ends at the latest of this or other
     */
    public Interval span(Interval other) {
        return new Interval(InstantUtil.min(this.start, other.start), InstantUtil.max(this.end, other.end));
    }

    /**
     * Merges the intervals by sorting them and consolidating overlaps
     */
    public static long totalMillis(List<Interval> intervals) {
        if (intervals.isEmpty()) {
            return 0;
        }

        if (intervals.size() == 1) {
            return intervals.get(0).durationMillis();
        }

        // Sorting a copy leaves the caller's list untouched; an already ordered list is used as
        // is.
        if (!ORDERING.isOrdered(intervals)) {
            intervals = Lists.newArrayList(intervals);
            intervals.sort(ORDERING);
        }

        return sumMillisFrom(intervals.get(0), intervals.subList(1, intervals.size()));
    }

    /**
     * E.g. 0-10, 5-15 and 20-30 ms: the first two merge to 0-15 (15 ms), then 20-30 adds 10,
     * giving 25.
     */
    private static long sumMillisFrom(Interval current, List<Interval> more) {
        if (more.isEmpty()) {
            return current.durationMillis();
        }

        // Because the list is sorted by start, if next does not overlap current then no later
        // interval can either, so current's length is final at that point.
        Interval next = more.get(0);
        if (current.overlaps(next)) {
            return sumMillisFrom(current.merge(next), more.subList(1, more.size()));
        } else {
            return current.durationMillis() + sumMillisFrom(next, more.subList(1, more.size()));
        }
    }

}
