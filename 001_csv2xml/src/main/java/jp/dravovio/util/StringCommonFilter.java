/*
 * Applies a comma-separated chain of named text transforms in the given order. The names are
 * checked once at construction, so filter only ever meets known names.
 */
package jp.dravovio.util;

/**
 * 名前で選ぶ汎用の文字列フィルタ. 名前はカンマ区切りで複数指定でき、左から順に適用する.
 * <ul>
 * <li>trim: 前後の空白を除く</li>
 * <li>upper: 大文字にする</li>
 * <li>lower: 小文字にする</li>
 * <li>xml: XMLの特殊文字 (&amp; &lt; &gt; &quot; ') を実体参照にする</li>
 * </ul>
 */
public class StringCommonFilter implements StringFilter {

	private String[] names;

	/**
	 * @exception IllegalStateException	未知のフィルタ名のとき.
	 */
	public StringCommonFilter(String names) throws IllegalStateException {
		this.names = names.split(",");
		for (int i = 0; i < this.names.length; i++) {
			this.names[i] = this.names[i].trim();
			// Running each name on "" serves as validation, so an unknown name throws here rather
			// than on first use.
			apply(this.names[i], "");
		}
	}

	public String filter(String s) {
		for (String name : names) {
			s = apply(name, s);
		}
		return s;
	}

	private static String apply(String name, String s) {
		if (name.equals("trim")) {
			return s.trim();
		} else if (name.equals("upper")) {
			return s.toUpperCase();
		} else if (name.equals("lower")) {
			return s.toLowerCase();
		} else if (name.equals("xml")) {
			// "&" is replaced first so the entities added afterwards are not escaped again, e.g.
			// "<" ends as "&lt;" and not "&amp;lt;".
			return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					.replace("\"", "&quot;").replace("'", "&apos;");
		}
		throw new IllegalStateException("unknown filter " + name);
	}

	@Override
	public String toString() {
		return String.join(",", names);
	}
}
