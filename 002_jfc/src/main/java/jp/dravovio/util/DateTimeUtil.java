/*
 * Converts between dates and strings with SimpleDateFormat, creating a new formatter on each call.
 */
package jp.dravovio.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日時ユーティリティです。
 */
public class DateTimeUtil {

	/** getDateWithFormat が受け付ける書式です。 */
	private static final String[] DATE_FORMATS = { "yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd" };

	/**
	 * @return 日付。どの書式にも合わない場合は null
	 */
	public static Date getDateWithFormat(final String s) {
		for (final String format : DATE_FORMATS) {
			final SimpleDateFormat df = new SimpleDateFormat(format);
			// Strict parsing rejects impossible dates such as 2026-02-30 instead of rolling them
			// over into March.
			df.setLenient(false);
			final ParsePosition pos = new ParsePosition(0);
			final Date date = df.parse(s, pos);
			// The whole string must be consumed; for 2026-03-30x parsing stops at index 10 of 11,
			// so that format is rejected.
			if (date != null && pos.getIndex() == s.length()) {
				return date;
			}
		}
		return null;
	}

	/**
	 * 日時を書式で文字列にします。書式の "HH24"（24時間制の時）は "HH" と同じです。
	 */
	public static String getStringWithFormat(final Date date, final String format) {
		// Example: yyyy/MM/dd HH24:mm becomes yyyy/MM/dd HH:mm before formatting.
		return new SimpleDateFormat(format.replace("HH24", "HH")).format(date);
	}

	public static Date getUtilDate(final java.sql.Date date) {
		return date == null ? null : new Date(date.getTime());
	}
}
