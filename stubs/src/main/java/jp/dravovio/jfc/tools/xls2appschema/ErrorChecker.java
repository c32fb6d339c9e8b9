/*
 * Stand-in for the definition converter (xls2appschema) of the host program, which is not
 * available: its builder reads the repository's application schema XML into the project.
 */
package jp.dravovio.jfc.tools.xls2appschema;

/**
 * 変換前の定義の検査です。問題は MessageListener に報告します。
 */
public interface ErrorChecker {
	void check();
}
