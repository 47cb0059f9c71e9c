package com.zenritia.consigno.sdk.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Date;

import org.junit.jupiter.api.Test;

class DateUtilsTest {

    @Test
    void parsesIso8601Dates() {
        long utc = Date.from(java.time.Instant.parse("2020-01-31T13:05:00Z")).getTime();
        assertEquals(utc, DateUtils.convertISO8601("2020-01-31T13:05:00Z").getTime());
        assertEquals(utc, DateUtils.convertISO8601("2020-01-31T08:05:00-05:00").getTime());
        assertEquals(utc, DateUtils.convertISO8601("2020-01-31T08:05-0500").getTime());
        assertEquals(utc + 250, DateUtils.convertISO8601("2020-01-31T13:05:00.250Z").getTime());
        // Without a zone designator the local time zone applies; without a time, midnight.
        assertEquals(Date.from(LocalDateTime.of(2020, 1, 31, 8, 5).atZone(ZoneId.systemDefault()).toInstant()),
                DateUtils.convertISO8601("2020-01-31T08:05:00"));
        assertEquals(Date.from(LocalDate.of(2020, 1, 31).atStartOfDay(ZoneId.systemDefault()).toInstant()),
                DateUtils.convertISO8601("2020-01-31"));
    }

    @Test
    void rejectsOtherText() {
        for (String bad : new String[] { "31/01/2020", "2020-13-01", "2020-01-31T25:00:00Z", "2020-01-31 08:05:00", "yesterday", "" }) {
            assertThrows(DateTimeParseException.class, () -> DateUtils.convertISO8601(bad), bad);
        }
    }

    @Test
    void formatsRoundTripAndNullStaysNull() {
        Date date = new Date(1580475900250L);
        assertEquals(date, DateUtils.convertISO8601(DateUtils.convertISO8601(date)));
        assertNull(DateUtils.convertISO8601((Date) null));
    }
}
