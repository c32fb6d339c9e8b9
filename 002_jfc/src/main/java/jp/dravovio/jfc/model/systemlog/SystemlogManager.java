/*
 * Holds only the constants for reading the system log; the protected constructor stops instances
 * being created outside the package and subclasses.
 */
package jp.dravovio.jfc.model.systemlog;

/**
 * システムログです。ログファイルの各行は DATE_FORMAT の日時で始まります（log4j の設定と同じ書式）。
 */
public class SystemlogManager {

	/** ログファイルの文字コード */
	public static final String DEFAULT_ENCODING = "UTF-8";

	/** ログ行の先頭の日時の書式 */
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	protected SystemlogManager() {
	}
}
