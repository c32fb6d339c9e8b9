/*
 * Constants for dojo charts: the selectable chart themes as display-name and module-path pairs.
 */
package jp.dravovio.jfc.controller;

/**
 * dojo の定数です。
 */
public class DojoUtils {

	/** グラフのテーマ {表示名, モジュール}。先頭が既定値です。 */
	public static String[][] dojox_charting_theme = {
		{ "Claro", "dojox/charting/themes/Claro" },
		{ "Julie", "dojox/charting/themes/Julie" },
		{ "Tom", "dojox/charting/themes/Tom" },
	};

	protected DojoUtils() {
	}
}
