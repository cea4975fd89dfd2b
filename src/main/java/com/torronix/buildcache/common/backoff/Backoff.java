package com.torronix.buildcache.common.backoff;

import com.google.common.math.IntMath;
import com.torronix.ratpack.time.InstantUtil;

import java.time.Duration;

public interface Backoff {

    /**
     * Returns {@code increment * 2 ^ n} unless it exceeds the given threshold, in which case returns the given threshold. Checks for overflow.
     */
    static Backoff exp(Duration max, Duration increment) {
        // With increment 100ms and max 5s, num 3 gives 800ms and num 6 gives 6.4s, capped to 5s.
        // Negative num throws inside IntMath.pow.
        return num -> {
            Duration duration = increment.multipliedBy(IntMath.pow(2, num));
            // At num 31 the int power wraps negative, and at 32 or more it wraps to zero. Both
            // cases fall back to max.
            if (duration.isNegative() || duration.isZero()) {
                return max;
            } else {
                return InstantUtil.min(duration, max);
            }
        };
    }

    static Backoff constant(Duration duration) {
        return num -> duration;
    }

    Duration calculate(int num);
}
