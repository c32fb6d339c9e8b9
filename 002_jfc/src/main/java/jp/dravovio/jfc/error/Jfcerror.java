/*
 * Holds one immutable error message; toString returns the same text as getContent, so it prints as
 * the bare message.
 */
package jp.dravovio.jfc.error;

/**
 * エラーメッセージです。
 */
public class Jfcerror {

	private final String content;

	public Jfcerror(final String content) {
		this.content = content;
	}

	/**
	 * @return メッセージ
	 */
	public String getContent() {
		return content;
	}

	@Override
	public String toString() {
		return content;
	}
}
