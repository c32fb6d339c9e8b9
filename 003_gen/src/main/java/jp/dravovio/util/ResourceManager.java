/*
 * Looks up message text in a Properties table, falls back to the key itself when it is missing,
 * and fills {n} placeholders with MessageFormat.
 */
package jp.dravovio.util;

import java.text.MessageFormat;
import java.util.Properties;

/**
 * 名前ごとのリソース（文言）です。
 */
public class ResourceManager {

	private final Properties resources;

	ResourceManager(final Properties resources) {
		this.resources = resources;
	}

	/**
	 * @return 文言。定義が無い場合はキー
	 */
	public String getValue(final String key) {
		return resources.getProperty(key, key);
	}

	/**
	 * @return 文言の {n} に引数を埋め込んだもの
	 */
	public String getValue(final String key, final Object... args) {
		// The text is a MessageFormat pattern, so a literal single quote in a message must be
		// written twice.
		return MessageFormat.format(getValue(key), args);
	}
}
