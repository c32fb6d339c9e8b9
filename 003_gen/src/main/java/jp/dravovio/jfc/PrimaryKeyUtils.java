/*
 * Supplies the separator that joins the values of a composite key.
 */
package jp.dravovio.jfc;

/**
 * 主キーのユーティリティです。
 */
public class PrimaryKeyUtils {

	protected PrimaryKeyUtils() {
	}

	/**
	 * @return 複合キーの値を連結する区切り文字
	 */
	public static String PKEY_SEPARATOR() {
		return ":";
	}
}
