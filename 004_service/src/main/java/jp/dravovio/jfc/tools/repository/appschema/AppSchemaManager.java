/*
 * Holds one Project reference in a plain field with no synchronisation; the getter returns
 * whatever was set last, or null before the first set.
 */
package jp.dravovio.jfc.tools.repository.appschema;

import jp.dravovio.jfc.gen.appschema.Project;

/**
 * 変換したプロジェクトを次の差分ビルドのために保持します。（Bean "AppSchemaManager"）
 */
public class AppSchemaManager {

	private Project project;

	/** @return 保持しているプロジェクト。無い場合は null */
	public Project getRefinedProject() {
		return project;
	}

	public void setProject(final Project project) {
		this.project = project;
	}
}
