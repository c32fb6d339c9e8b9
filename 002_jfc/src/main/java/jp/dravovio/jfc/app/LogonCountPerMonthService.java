/*
 * Counts log lines that contain a given log code and fall within a date range, reading the log
 * file once. The shared count method takes the bucket count and a function mapping each line's
 * timestamp to a bucket; here there is one bucket per day of the range, and subclasses choose
 * other groupings.
 */
package jp.dravovio.jfc.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.function.ToIntFunction;

import jp.dravovio.jfc.model.systemlog.SystemlogManager;

import org.apache.log4j.Logger;

/**
 * ログコードを含むログ行を、期間の日ごとに数えます。
 */
public class LogonCountPerMonthService {

	private static final Logger logger = Logger.getLogger(LogonCountPerMonthService.class);

	private static final DateTimeFormatter LINE_DATE = DateTimeFormatter.ofPattern(SystemlogManager.DATE_FORMAT);

	/**
	 * @return from の日から to の日まで、一日ごとの件数
	 */
	public int[] process(final Date from, final Date to, final String logcode, final String logFilePath,
			final String encoding) throws IOException {
		final LocalDate fromDate = localDate(from);
		// Both ends are inclusive: from a Monday to the following Wednesday gives 3 days. When to
		// lies before from, a negative count is clamped to 0.
		final int days = (int) ChronoUnit.DAYS.between(fromDate, localDate(to)) + 1;
		return count(from, to, logcode, logFilePath, encoding, Math.max(days, 0),
				time -> (int) ChronoUnit.DAYS.between(fromDate, time.toLocalDate()));
	}

	protected static LocalDate localDate(final Date date) {
		// Dates are converted in the JVM's default time zone, so day boundaries follow the
		// server's zone.
		return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}

	/**
	 * from の日の 0 時から to の日の終わりまでの、ログコードを含む行を数えます。ログファイルが無い場合は全て 0 です。
	 * @param index 行の日時から件数の添字を求める関数
	 */
	protected int[] count(final Date from, final Date to, final String logcode, final String logFilePath,
			final String encoding, final int size, final ToIntFunction<LocalDateTime> index) throws IOException {
		final int[] counts = new int[size];
		final File file = new File(logFilePath);
		if (!file.exists()) {
			logger.warn("log file " + file + " does not exist.");
			return counts;
		}
		final LocalDateTime begin = localDate(from).atStartOfDay();
		// end is exclusive, the start of the day after to, so the whole last day counts.
		final LocalDateTime end = localDate(to).plusDays(1).atStartOfDay();
		final int length = SystemlogManager.DATE_FORMAT.length();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding))) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				// Short lines and lines without the code are skipped before any date parsing.
				if (line.length() < length || !line.contains(logcode)) {
					continue;
				}
				final LocalDateTime time;
				try {
					// The first DATE_FORMAT.length() characters are parsed with that same pattern;
					// lines whose prefix does not parse are ignored.
					time = LocalDateTime.parse(line.substring(0, length), LINE_DATE);
				} catch (DateTimeParseException e) {
					continue;
				}
				if (!time.isBefore(begin) && time.isBefore(end)) {
					counts[index.applyAsInt(time)]++;
				}
			}
		}
		return counts;
	}
}
