package jp.dravovio.jfc;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

import jp.dravovio.jfc.core.resources.PropertyUtils;
import jp.dravovio.jfc.error.Jfcerror;

/**
 * エラーメッセージを作成します。（Spring Bean）<br>
 * メッセージは jfcerror.properties (UTF-8) から取得します。
 */
public class JFCErrorManager {

	/** メッセージリソースのパスです。 */
	public static final String RESOURCE = "/jp/dravovio/jfc/jfcerror.properties";

	private final Properties messages;

	public JFCErrorManager() throws IOException {
		messages = PropertyUtils.loadResource(RESOURCE);
	}

	/**
	 * @param key メッセージキー
	 * @param locale ロケール
	 * @return エラー（キーが未定義の場合はキーそのものをメッセージとします）
	 */
	public Jfcerror getJfcerror(final String key, final Locale locale) {
		return getJfcerror(key, null, locale);
	}

	/**
	 * @param key メッセージキー
	 * @param args メッセージの {n} に埋め込む値
	 * @param locale ロケール
	 * @return エラー
	 */
	public Jfcerror getJfcerror(final String key, final Object[] args, final Locale locale) {
		final String text = messages.getProperty(key, key);
		if (args == null) {
			return new Jfcerror(text);
		}
		return new Jfcerror(new MessageFormat(text, locale == null ? Locale.getDefault() : locale).format(args));
	}
}
