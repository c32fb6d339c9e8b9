/*
 * Holds the id of a user-defined item setting and offers it as a read-only one-entry map under the
 * key id.
 */
package jp.dravovio.jfc.tools.repository.dto;

import java.util.Collections;
import java.util.Map;

/**
 * ユーザ定義項目の設定の見出しです。
 */
public class UserDefinedItemSettingHeader {

	private final String id;

	public UserDefinedItemSettingHeader(final String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/** @return 見出しの値（"id"） */
	public Map<String, String> getMap() {
		return Collections.singletonMap("id", id);
	}
}
