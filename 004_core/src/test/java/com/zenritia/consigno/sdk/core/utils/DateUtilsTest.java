/*
 * Checks DateUtils parsing of ISO 8601 text with an offset, with no zone, as a date alone and in a
 * wrong format, plus formatting of null.
 */
package com.zenritia.consigno.sdk.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Date;

import org.junit.jupiter.api.Test;

class DateUtilsTest {

    @Test
    void parsesIso8601Dates() {
        // 08:05 at offset -05:00 is 08:05 + 5 h = 13:05 UTC.
        assertEquals(Date.from(Instant.parse("2020-01-31T13:05:00Z")), DateUtils.convertISO8601("2020-01-31T08:05:00-05:00"));
        // Without a zone designator the local time zone applies; without a time, midnight.
        assertEquals(Date.from(LocalDateTime.of(2020, 1, 31, 8, 5).atZone(ZoneId.systemDefault()).toInstant()),
                DateUtils.convertISO8601("2020-01-31T08:05:00"));
        assertEquals(Date.from(LocalDate.of(2020, 1, 31).atStartOfDay(ZoneId.systemDefault()).toInstant()),
                DateUtils.convertISO8601("2020-01-31"));
        // A day/month/year form with slashes does not match the pattern and must throw.
        assertThrows(DateTimeParseException.class, () -> DateUtils.convertISO8601("31/01/2020"));
        // No validation date: the usage event's date stays null.
        assertNull(DateUtils.convertISO8601((Date) null));
    }
}
