/*
 * Names the repository folder and the two files inside it; the paths are only built and never
 * checked for existence.
 */
package jp.dravovio.jfc.tools.repository;

import java.io.File;

/**
 * プロジェクトのリポジトリ（フォルダ）です。設定 project.properties と定義 appschema.xml を持ちます。
 */
public class RepositoryManager {

	private final File directory;

	public RepositoryManager(final File directory) {
		this.directory = directory;
	}

	public File getDirectory() {
		return directory;
	}

	/** 設定（id、javac.source） */
	public File getSettingsFile() {
		return new File(directory, "project.properties");
	}

	/** 定義（アプリケーションスキーマの XML） */
	public File getDefinitionFile() {
		return new File(directory, "appschema.xml");
	}
}
