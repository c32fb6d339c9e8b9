/*
 * Unchecked, so build code can throw it without declaring it; BuildMain prints only its message.
 */
package jp.dravovio.jfc.tools.repository.service;

/**
 * ビルドの失敗です。メッセージは利用者に示す理由です。
 */
public class BuildException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BuildException(final String message) {
		super(message);
	}
}
