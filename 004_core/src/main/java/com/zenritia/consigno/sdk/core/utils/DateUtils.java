package com.zenritia.consigno.sdk.core.utils;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

/**
 * Conversions between dates and their ISO 8601 text (YYYY-MM-DDThh:mm:ssTZD).
 */
public class DateUtils {

	/**
	 * A date, optionally followed by a time (seconds and fraction optional) and a zone designator
	 * ("Z", "+hh:mm" or "+hhmm").
	 */
	private static final DateTimeFormatter ISO_8601 = new DateTimeFormatterBuilder()
			.append(DateTimeFormatter.ISO_LOCAL_DATE)
			.optionalStart().appendLiteral('T').append(DateTimeFormatter.ISO_LOCAL_TIME)
			.optionalStart().appendOffset("+HH:MM", "Z").optionalEnd()
			.optionalStart().appendOffset("+HHMM", "Z").optionalEnd()
			.optionalEnd()
			.toFormatter();

	private DateUtils() {

	}

	/**
	 * Parses an ISO 8601 date. A missing time means midnight and a missing zone designator means
	 * the local time zone. Throws DateTimeParseException on any other text, and
	 * NullPointerException on null.
	 */
	public static Date convertISO8601(String anIsoDate) {
		// Surrounding whitespace is dropped, so " 2020-01-31 " parses; whitespace inside the text
		// still fails.
		TemporalAccessor parsed = ISO_8601.parse(anIsoDate.trim());
		// NANO_OF_DAY is supported only when the optional time section matched, so a bare date
		// falls back to midnight.
		LocalTime time = parsed.isSupported(ChronoField.NANO_OF_DAY) ? LocalTime.from(parsed) : LocalTime.MIDNIGHT;
		// Either offset pattern sets OFFSET_SECONDS; "-05:00" and "-0500" both give -18000
		// seconds, five hours behind UTC.
		ZoneId zone = parsed.isSupported(ChronoField.OFFSET_SECONDS) ? ZoneOffset.from(parsed) : ZoneId.systemDefault();
		// In a region zone, a local time skipped by a clock change moves forward by the gap, and a
		// repeated one takes the earlier offset.
		return Date.from(LocalDate.from(parsed).atTime(time).atZone(zone).toInstant());
	}

	/**
	 * Formats the date in the local time zone, for example 2020-01-31T08:05:00.123-05:00. Returns
	 * null for null.
	 */
	public static String convertISO8601(Date aDate) {
		if (aDate == null) {
			return null;
		}
		// The fraction is printed only when non-zero, so 08:05:00.000 at -05:00 gives
		// 2020-01-31T08:05:00-05:00; a zero offset prints as Z.
		return OffsetDateTime.ofInstant(aDate.toInstant(), ZoneId.systemDefault()).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
	}
}
