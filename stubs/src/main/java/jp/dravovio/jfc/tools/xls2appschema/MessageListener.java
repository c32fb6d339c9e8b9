/*
 * Stand-in for the definition converter (xls2appschema) of the host program, which is not
 * available: its builder reads the repository's application schema XML into the project.
 */
package jp.dravovio.jfc.tools.xls2appschema;

import java.util.ArrayList;
import java.util.List;

/**
 * 変換の警告とエラーのメッセージを集めます。取り出したメッセージは一覧から除きます。
 */
public class MessageListener {

	private final List<String> warns = new ArrayList<String>();
	private final List<String> errors = new ArrayList<String>();

	public synchronized void warn(final String message) {
		warns.add(message);
	}

	public synchronized void error(final String message) {
		errors.add(message);
	}

	public synchronized int sizeWarn() {
		return warns.size();
	}

	public synchronized int sizeError() {
		return errors.size();
	}

	public synchronized String[] getWarnMessagesAsString() {
		final String[] messages = warns.toArray(new String[warns.size()]);
		warns.clear();
		return messages;
	}

	public synchronized String[] getErrorMessagesAsString() {
		final String[] messages = errors.toArray(new String[errors.size()]);
		errors.clear();
		return messages;
	}
}
