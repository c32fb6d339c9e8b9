/*
 * Stand-in for the definition converter (xls2appschema) of the host program, which is not
 * available: its builder reads the repository's application schema XML into the project.
 */
package jp.dravovio.jfc.tools.xls2appschema;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 定義の要素のコンテナです。customize ディレクトリとユーザ定義の規則を保持します。
 * 定義のリポジトリは customize ディレクトリと同じ階層の repository です。
 */
public class WagbyR6DefElementContainer {

	private static boolean initProcessFlag = false;

	private TreeMap<String, TreeMap<String, Set<String>>> userDefinedItemSetModelitems;
	private Map<String, Map<String, String>> userRules;
	private String customizeDirectory;

	/**
	 * 初期化します。（初期化フラグが false の間だけ行い、フラグを true にします）
	 */
	public void init() {
		if (initProcessFlag) {
			return;
		}
		userDefinedItemSetModelitems = null;
		userRules = null;
		initProcessFlag = true;
	}

	public void setUserRule(final TreeMap<String, TreeMap<String, Set<String>>> modelitems,
			final Map<String, Map<String, String>> rules) {
		this.userDefinedItemSetModelitems = modelitems;
		this.userRules = rules;
	}

	public void setCustomizeDirectory(final String customizeDirectory) {
		this.customizeDirectory = customizeDirectory;
	}

	/** リポジトリの定義（repository/appschema.xml） */
	public File getDefinitionFile() {
		return new File(new File(customizeDirectory).getAbsoluteFile().getParentFile(), "repository/appschema.xml");
	}
}
