/*
 * Lazily loads one settings XML document per process and hands it out through a synchronized
 * singleton. The path comes from the config system property, or config.xml relative to the working
 * directory when the property is unset. A missing or unparsable file is only logged, so
 * getDocument then returns null and callers must check for that.
 */
package jp.dravovio.util;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * 設定XML (ルート要素 Config) を管理する.
 * ファイルはシステムプロパティ config のパス、なければ作業ディレクトリの config.xml.
 */
public class ConfigManager {

	protected static Logger logger = Logger.getLogger(ConfigManager.class);

	public static final String CONFIG_PROPERTY = "config";
	public static final String DEFAULT_CONFIG_FILE = "config.xml";

	private static ConfigManager instance;

	private Document document;

	public static synchronized ConfigManager getInstance() {
		if (instance == null) {
			instance = new ConfigManager();
		}
		return instance;
	}

	protected ConfigManager() {
		File file = new File(System.getProperty(CONFIG_PROPERTY, DEFAULT_CONFIG_FILE));
		if (!file.exists()) {
			logger.warn("設定ファイル " + file + " が存在しません。");
			return;
		}
		try {
			document = XMLManager.readXML(file);
		} catch (Exception e) {
			logger.error("設定ファイル " + file + " の読み込みに失敗しました。", e);
		}
	}

	/**
	 * @return	設定XML. 読み込めなかったときは null.
	 */
	public Document getDocument() {
		return document;
	}
}
