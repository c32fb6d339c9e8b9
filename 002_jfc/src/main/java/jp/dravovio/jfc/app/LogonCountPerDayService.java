/*
 * Reuses the parent's counting with 24 buckets indexed by hour, so a line at 13:05 on any day of
 * the range adds to element 13.
 */
package jp.dravovio.jfc.app;

import java.io.IOException;
import java.util.Date;

/**
 * ログコードを含むログ行を、期間を通して時（0〜23時）ごとに数えます。
 */
public class LogonCountPerDayService extends LogonCountPerMonthService {

	/**
	 * @return 0時から23時まで、時ごとの件数
	 */
	@Override
	public int[] process(final Date from, final Date to, final String logcode, final String logFilePath,
			final String encoding) throws IOException {
		return count(from, to, logcode, logFilePath, encoding, 24, time -> time.getHour());
	}
}
