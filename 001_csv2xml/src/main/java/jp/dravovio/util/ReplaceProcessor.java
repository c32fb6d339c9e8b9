/*
 * Substitutes parameter keys in a string by scanning it left to right and trying every map key at
 * each position.
 */
package jp.dravovio.util;

import java.util.Iterator;
import java.util.Map;

/**
 * 文字列中のパラメータ (%srcfilename; などのキー) を値で置換する.
 */
public class ReplaceProcessor {

	/**
	 * 文字列を先頭から走査し、マップのキーに一致した部分をその値の文字列で置換する.
	 * 複数のキーが一致するときは最長のものを使う. 置換した値は再び走査しない.
	 * @param s	置換する文字列. null なら null を返す.
	 * @param params	キーと値. 値が null のキーは空文字列に置換する.
	 */
	public static String replaceString(String s, Map params) {
		if (s == null || params == null || params.isEmpty()) {
			return s;
		}
		StringBuilder buf = new StringBuilder();
		int len = s.length();
		// Example: with keys "%a;" and "%ab;", the text "x%ab;" copies "x" and then appends the
		// longer key's value. A value is appended and skipped past, so a key inside a value is
		// never replaced.
		for (int i = 0; i < len; ) {
			String match = null;
			for (Iterator it = params.keySet().iterator(); it.hasNext(); ) {
				Object key = it.next();
				if (key == null) {
					continue;
				}
				String k = key.toString();
				// Empty keys are ignored; otherwise they would match at every position and the
				// scan would never advance.
				if (k.length() > 0 && s.startsWith(k, i)
						&& (match == null || k.length() > match.length())) {
					match = k;
				}
			}
			if (match == null) {
				buf.append(s.charAt(i++));
			} else {
				Object value = params.get(match);
				if (value != null) {
					buf.append(value.toString());
				}
				i += match.length();
			}
		}
		return buf.toString();
	}
}
