/*
 * Wraps the numbered rule map of one user-defined item setting and returns the same map it was
 * given, so a change made through either side is seen by both.
 */
package jp.dravovio.jfc.tools.repository.service;

import java.util.Map;

/**
 * ユーザ定義項目の設定です。
 */
public class UserDefinedItemSetting {

	private final Map<Integer, Map<String, String>> userDefinedItems;

	public UserDefinedItemSetting(final Map<Integer, Map<String, String>> userDefinedItems) {
		this.userDefinedItems = userDefinedItems;
	}

	/**
	 * @return 番号（1から）ごとの規則。値のキーは "model/userDefinedItem/@repositoryKey" と
	 *         "model/userDefinedItem/@repositoryValue"
	 */
	public Map<Integer, Map<String, String>> getUserDefinedItems() {
		return userDefinedItems;
	}
}
