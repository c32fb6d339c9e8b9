/*
 * Stand-in for the definition converter (xls2appschema) of the host program, which is not
 * available: its builder reads the repository's application schema XML into the project.
 */
package jp.dravovio.jfc.tools.xls2appschema;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * 変換のメッセージです。（xls2appschema.properties、UTF-8）
 */
public class MessageResourceManager {

	private static final Properties messages = new Properties();

	/**
	 * メッセージを読み込みます。
	 */
	public static synchronized void load(final WagbyR6DefElementContainer container) {
		try (InputStream in = MessageResourceManager.class.getResourceAsStream("/xls2appschema.properties")) {
			messages.clear();
			messages.load(new InputStreamReader(in, "UTF-8"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static synchronized String getMessage(final String key, final Object... args) {
		return MessageFormat.format(messages.getProperty(key, key), args);
	}
}
