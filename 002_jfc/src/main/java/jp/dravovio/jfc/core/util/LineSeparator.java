package jp.dravovio.jfc.core.util;

/**
 * 改行コード列挙子です。
 *
 */
public enum LineSeparator {
	/** Windowsの改行コード */
	WINDOWS("\r\n"),
	/** UNIXの改行コード */
	UNIX("\n"),
	/** Macのデフォルト改行コード */
	MAC("\r"),
	/** JREが稼働しているシステムの改行コード */
	SYSTEM(IOUtils.LINE_SEPARATOR);

	/**
	 * 改行コード
	 */
	private final String lineSeparator;

	/**
	 * コンストラクタです。<br>
	 * <br>
	 * @param lineSeparator 改行コード
	 */
	private LineSeparator(String lineSeparator) {
		this.lineSeparator = lineSeparator;
	}

	@Override
	public String toString() {
		// This returns the separator characters themselves, not the constant name. IOUtils passes
		// this value straight to String.replace.
		return this.lineSeparator;
	}

}
