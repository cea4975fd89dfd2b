/*
 * Static date helpers pinned to UTC: ISO formatters with a UTC zone, an inclusive on-or-before
 * check, and conversion of an Instant or a Clock's current instant to a UTC calendar date.
 */
package com.torronix.ratpack.time;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.chrono.ChronoLocalDate;
import java.time.format.DateTimeFormatter;

public final class Dates {

    public static final DateTimeFormatter isoDate = DateTimeFormatter.ISO_LOCAL_DATE.withZone(ZoneOffset.UTC);
    public static final DateTimeFormatter isoInstant = DateTimeFormatter.ISO_INSTANT.withZone(ZoneOffset.UTC);

    /**
     * Equal dates return true; isEqual compares the position on the timeline, so the chronology
     * does not matter.
     */
    public static boolean isOnOrBefore(ChronoLocalDate date, ChronoLocalDate referenceDate) {
        return date.isBefore(referenceDate) || date.isEqual(referenceDate);
    }

    /**
     * The clock's own zone is ignored; only its instant is used.
     */
    public static LocalDate today(Clock clock) {
        return toLocalDate(clock.instant());
    }

    public static LocalDate toLocalDate(Instant instant) {
        // An instant late in the UTC day maps to that UTC day even where local time has moved on.
        return instant.atOffset(ZoneOffset.UTC).toLocalDate();
    }

    private Dates() {
    }
}
