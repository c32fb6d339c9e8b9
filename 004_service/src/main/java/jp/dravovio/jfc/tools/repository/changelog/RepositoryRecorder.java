/*
 * Appends model change records to changelog.txt in the repository folder and reads back the
 * distinct model ids. Each call resolves the file again through RepositoryManagerFactory, so its
 * location follows the current root. The file's existence alone marks that a change was ever
 * recorded, which is why clear truncates the file instead of deleting it.
 */
package jp.dravovio.jfc.tools.repository.changelog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import jp.dravovio.jfc.tools.repository.RepositoryManagerFactory;

/**
 * モデルの変更の記録です。記録はリポジトリの changelog.txt に一行ずつ "モデルID 理由" で書きます。
 * 一度でも記録すればファイルが残り、isChanged() は true のままです（初回ビルドではない）。
 */
public class RepositoryRecorder {

	private File file() {
		return new File(RepositoryManagerFactory.getInstance().getDirectory(), "changelog.txt");
	}

	/** @return 記録のあるモデルID（記録の順） */
	public Set<String> findTargetModelIdSet() {
		final Set<String> ids = new LinkedHashSet<String>();
		final File file = file();
		if (!file.exists()) {
			return ids;
		}
		try {
			for (final String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				// Only the first word counts: "  order renamed" gives order. Blank lines are
				// skipped, and a repeated id keeps the position where it first appeared.
				final String id = line.trim().split("\\s+", 2)[0];
				if (!id.isEmpty()) {
					ids.add(id);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return ids;
	}

	/** @return 記録のあるモデルの数 */
	public int size() {
		// Rereads and parses the whole file on each call.
		return findTargetModelIdSet().size();
	}

	/** @return 一度でも記録があれば true */
	public boolean isChanged() {
		return file().exists();
	}

	public void addTargetModelId(final String modelId, final String reason) {
		try {
			// CREATE with APPEND makes the first record create the file and each later record add
			// one line; a reason that contains spaces stays after the id.
			Files.write(file().toPath(), Collections.singletonList(modelId + " " + reason), StandardCharsets.UTF_8,
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 記録を空にします。（isChanged() は true のままです） */
	public void clear() {
		final File file = file();
		if (file.exists()) {
			try {
				Files.write(file.toPath(), new byte[0]);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
