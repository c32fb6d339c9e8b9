/*
 * Formats log lines for a LogCode: every code is logged at INFO, and its message text is looked up
 * by code and filled with the arguments.
 */
package jp.dravovio.jfc;

import java.text.MessageFormat;

import org.apache.log4j.Level;
import org.apache.log4j.Priority;

/**
 * ログコードの出力レベルとメッセージです。メッセージは jfcresource.properties の "logcode.コード" です。
 */
public class LogCodeManager {

	protected LogCodeManager() {
	}

	public static Priority getPriority(final LogCode logcode) {
		return Level.INFO;
	}

	/**
	 * @return "[コード] (ユーザ名) メッセージ"
	 */
	public static String getMessage(final LogCode logcode, final User user, final Object... args) {
		final String text = JFCUtils.getRValue("logcode." + logcode.getCode(), null);
		// A null user leaves the parentheses empty, e.g. "[JFC-00601] () text".
		return "[" + logcode.getCode() + "] (" + (user == null ? "" : user.getUsername()) + ") "
				+ MessageFormat.format(text, args);
	}
}
