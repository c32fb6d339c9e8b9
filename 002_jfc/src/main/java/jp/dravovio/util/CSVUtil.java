/*
 * Reads one CSV record from a Reader one character at a time, driven by a flag that tracks whether
 * the reader is inside quotes, and returns the fields as an array. peek looks one character ahead
 * without consuming it, so a doubled quote and a CR followed by LF can be recognised; this works
 * only on readers that support mark.
 */
package jp.dravovio.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * CSVユーティリティです。
 */
public class CSVUtil {

	/**
	 * CSVの一レコードを読み込みます。<br>
	 * 引用符で囲んだ項目には区切り文字と改行を含めることができ、引用符は二つ重ねて表します。
	 * レコードは引用符の外の改行 (LF, CRLF, CR) で終わります。
	 * @param r 入力（CRLF を一つの改行とするには mark をサポートしていること）
	 * @param quote 引用符
	 * @param separator 区切り文字
	 * @param n 項目数の上限（負の値は上限なし）
	 * @return 項目の配列
	 * @throws EOFException 入力の終わりに達している場合
	 * @throws IOException 入出力例外
	 */
	public static String[] parse(final Reader r, final char quote, final char separator, final int n)
			throws IOException {
		int c = r.read();
		// Only an input that is empty at the very start throws; an empty line returns one empty
		// field.
		if (c < 0) {
			throw new EOFException();
		}
		final List<String> fields = new ArrayList<String>();
		final StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (; c >= 0; c = r.read()) {
			if (quoted) {
				if (c != quote) {
					field.append((char) c);
				} else if (peek(r) == quote) {
					r.read();
					field.append(quote);
				} else {
					quoted = false;
				}
			} else if (c == quote) {
				// A quote opens quoting anywhere in a field, not only at its start, and text
				// outside the quotes is kept, so x"y,z" reads as the single field xy,z.
				quoted = true;
			} else if (c == separator) {
				fields.add(field.toString());
				field.setLength(0);
			} else if (c == '\n') {
				break;
			} else if (c == '\r') {
				// Without mark support, the LF after a CR stays in the reader, so the next parse
				// call reads it as a record with one empty field.
				if (peek(r) == '\n') {
					r.read();
				}
				break;
			} else {
				field.append((char) c);
			}
		}
		// The last field is added after the loop, so a trailing separator yields a final empty
		// field, and end of input also ends the record.
		fields.add(field.toString());
		// Example: with three fields, n = 2 returns the first two, n = 0 returns an empty array,
		// and a negative n keeps all three.
		final int size = n < 0 ? fields.size() : Math.min(n, fields.size());
		return fields.subList(0, size).toArray(new String[size]);
	}

	private static int peek(final Reader r) throws IOException {
		if (!r.markSupported()) {
			return -1;
		}
		// A read-ahead limit of 1 is enough, because only one character is read before reset.
		r.mark(1);
		final int c = r.read();
		r.reset();
		return c;
	}
}
