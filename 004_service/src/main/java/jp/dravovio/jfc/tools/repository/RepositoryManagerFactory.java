/*
 * Builds a new RepositoryManager on each call, under the root as it is at that moment, so a
 * changed project.dir takes effect on the next call.
 */
package jp.dravovio.jfc.tools.repository;

import java.io.File;

import jp.dravovio.jfc.tools.repository.dto.PathContext;

/**
 * リポジトリ（ルートフォルダの repository）を取得します。
 */
public class RepositoryManagerFactory {

	protected RepositoryManagerFactory() {
	}

	public static RepositoryManager getInstance() {
		return new RepositoryManager(new File(PathContext.rootDirectory(), "repository"));
	}
}
