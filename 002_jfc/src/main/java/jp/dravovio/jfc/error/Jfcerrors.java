/*
 * Collects error messages in the order they are added; callers can add, count, take a snapshot as
 * an array, or clear them.
 */
package jp.dravovio.jfc.error;

import java.util.ArrayList;
import java.util.List;

/**
 * エラーメッセージの一覧です。
 */
public class Jfcerrors {

	private final List<Jfcerror> jfcerrors = new ArrayList<Jfcerror>();

	public void addJfcerror(final Jfcerror jfcerror) {
		jfcerrors.add(jfcerror);
	}

	public int sizeJfcerror() {
		return jfcerrors.size();
	}

	/**
	 * Returns a new array on each call, so changing the array leaves the list untouched.
	 */
	public Jfcerror[] getJfcerror() {
		return jfcerrors.toArray(new Jfcerror[jfcerrors.size()]);
	}

	public void clearJfcerror() {
		jfcerrors.clear();
	}
}
