/*
 * Looks up messages by the key "simple class name.code" in a properties file that is loaded once,
 * as UTF-8, from the class path. A missing file is logged and leaves the table empty, so every
 * lookup then returns the key itself.
 */
package jp.dravovio.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * クラスとコードからメッセージを取得する.
 * メッセージは MessageResource.properties (UTF-8) に「クラスの単純名.コード」のキーで定義する.
 */
public class MessageResourceManager {

	protected static Logger logger = Logger.getLogger(MessageResourceManager.class);

	private static final String RESOURCE = "MessageResource.properties";

	private static Properties messages;

	/**
	 * メッセージを取得する. 定義がないときはキーそのものを返す.
	 * @param clazz	メッセージを使用するクラス.
	 * @param code	メッセージコード.
	 * @return	メッセージ.
	 */
	public static String getMessageForCode(Class clazz, String code) {
		String key = clazz.getSimpleName() + "." + code;
		return getMessages().getProperty(key, key);
	}

	private static synchronized Properties getMessages() {
		if (messages == null) {
			Properties p = new Properties();
			// The relative name resolves inside this class's package on the class path.
			InputStream in = MessageResourceManager.class.getResourceAsStream(RESOURCE);
			if (in == null) {
				logger.error(RESOURCE + " が見つかりません。");
			} else {
				try {
					p.load(new InputStreamReader(in, "UTF-8"));
					in.close();
				} catch (IOException e) {
					logger.error(RESOURCE + " の読み込みに失敗しました。", e);
				}
			}
			// The table is stored even after a failed load, so the file is never read again.
			messages = p;
		}
		return messages;
	}
}
