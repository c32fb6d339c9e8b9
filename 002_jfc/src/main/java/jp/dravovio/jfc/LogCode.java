/*
 * Log codes, each mapped to the text printed in log lines.
 */
package jp.dravovio.jfc;

/**
 * ログコードです。ログにはコード（例: JFC-00601）を出力します。
 */
public enum LogCode {

	/** アクセスログ分析 */
	JFC00601("JFC-00601");

	private final String code;

	private LogCode(final String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
