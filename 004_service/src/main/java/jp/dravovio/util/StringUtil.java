package jp.dravovio.util;

import java.util.regex.Pattern;

/**
 * 文字列ユーティリティです。
 */
public class StringUtil {

	/**
	 * @return 最後の区切りより後ろ（例: "a/b.java" と "." で "java"）。区切りが無い場合は s
	 */
	public static String lastToken(final String s, final String delim) {
		final int index = s.lastIndexOf(delim);
		return index < 0 ? s : s.substring(index + delim.length());
	}

	/**
	 * @return 区切りで分けた文字列（空の項目も含む。例: "a,,b" は {"a", "", "b"}）
	 */
	public static String[] split(final String s, final String delim) {
		return s.split(Pattern.quote(delim), -1);
	}
}
