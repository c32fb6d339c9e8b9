/*
 * Stand-in for the definition converter (xls2appschema) of the host program, which is not
 * available: its builder reads the repository's application schema XML into the project.
 */
package jp.dravovio.jfc.tools.xls2appschema;

import jp.dravovio.jfc.gen.appschema.Project;

/**
 * 組み立てたプロジェクトの検査です。問題は MessageListener に報告します。
 */
public interface AppschemaChecker {
	void check(Project project);
}
