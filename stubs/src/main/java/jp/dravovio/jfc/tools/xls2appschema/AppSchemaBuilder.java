/*
 * Stand-in for the definition converter (xls2appschema) of the host program, which is not
 * available: its builder reads the repository's application schema XML into the project.
 */
package jp.dravovio.jfc.tools.xls2appschema;

import jp.dravovio.jfc.gen.appschema.Project;

/**
 * プロジェクトを組み立てる処理です。致命的な問題は Utils.fatalFlag で知らせます。
 */
public interface AppSchemaBuilder {
	void process(Project project);
}
