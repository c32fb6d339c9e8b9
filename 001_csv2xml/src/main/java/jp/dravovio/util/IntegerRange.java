/*
 * Holds a set of integers as sorted, inclusive ranges that are read from or printed as text such
 * as "1-3,7". Each insertion goes through add, which keeps the list ordered and merges overlapping
 * or adjacent ranges, so toString prints the merged form.
 */
package jp.dravovio.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 整数の範囲の集合. 文字列表現は "1-3,7" のように範囲をカンマで区切る.
 */
public class IntegerRange {

	/** 重ならず昇順に並んだ範囲 {from, to} (両端を含む). */
	private List<int[]> ranges = new ArrayList<int[]>();

	public void clear() {
		ranges.clear();
	}

	/**
	 * "1-3,7" 形式の範囲を追加する.
	 * @exception NumberFormatException	書式が不正なとき. このとき何も追加しない.
	 */
	public void addRange(String s) throws NumberFormatException {
		List<int[]> list = new ArrayList<int[]>();
		// The -1 limit keeps empty tokens, so "1,,3" or a trailing comma fails in parseInt instead
		// of being skipped.
		for (String token : s.split(",", -1)) {
			token = token.trim();
			// Searching from index 1 lets a leading minus act as a sign: "-5" is the single number
			// -5, and "-5--2" is the range -5 to -2.
			int idx = token.indexOf('-', 1);
			if (idx < 0) {
				int n = Integer.parseInt(token);
				list.add(new int[] { n, n });
			} else {
				int from = Integer.parseInt(token.substring(0, idx).trim());
				int to = Integer.parseInt(token.substring(idx + 1).trim());
				if (from > to) {
					throw new NumberFormatException(token);
				}
				list.add(new int[] { from, to });
			}
		}
		// Every token is parsed before any is added, so one bad token leaves the set unchanged.
		for (int[] r : list) {
			add(r[0], r[1]);
		}
	}

	public void addRange(int n) {
		add(n, n);
	}

	public void addRange(IntegerRange range) {
		for (int[] r : range.ranges) {
			add(r[0], r[1]);
		}
	}

	/**
	 * 全ての範囲を n だけずらした新しい範囲を返す.
	 */
	public IntegerRange shift(int n) {
		IntegerRange shifted = new IntegerRange();
		for (int[] r : ranges) {
			shifted.ranges.add(new int[] { r[0] + n, r[1] + n });
		}
		return shifted;
	}

	public boolean isInclude(int n) {
		for (int[] r : ranges) {
			if (r[0] <= n && n <= r[1]) {
				return true;
			}
		}
		return false;
	}

	private void add(int from, int to) {
		int i = 0;
		// 前にあって接しない範囲を飛ばす
		while (i < ranges.size() && ranges.get(i)[1] < from - 1) {
			i++;
		}
		// 重なるか接する範囲をまとめる
		while (i < ranges.size() && ranges.get(i)[0] <= to + 1) {
			int[] r = ranges.remove(i);
			from = Math.min(from, r[0]);
			to = Math.max(to, r[1]);
		}
		ranges.add(i, new int[] { from, to });
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		for (int[] r : ranges) {
			if (buf.length() > 0) {
				buf.append(',');
			}
			buf.append(r[0]);
			if (r[1] != r[0]) {
				buf.append('-').append(r[1]);
			}
		}
		return buf.toString();
	}
}
