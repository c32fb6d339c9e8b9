/*
 * Returns the first or last day of a date's month as java.sql.Date, reading the date in the JVM's
 * default time zone.
 */
package jp.dravovio.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * Excel の関数に相当する日付関数です。
 */
public class ExcelFunction {

	/**
	 * @return その月の初日
	 */
	public static java.sql.Date BOMONTH(final Date date) {
		return java.sql.Date.valueOf(toLocalDate(date).withDayOfMonth(1));
	}

	/**
	 * @return その月の末日
	 */
	public static java.sql.Date EOMONTH(final Date date) {
		final LocalDate d = toLocalDate(date);
		// lengthOfMonth accounts for leap years, so 2024-02-10 gives 2024-02-29.
		return java.sql.Date.valueOf(d.withDayOfMonth(d.lengthOfMonth()));
	}

	private static LocalDate toLocalDate(final Date date) {
		// The same instant can fall on another day, and so in another month, under a different
		// zone.
		return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}
}
