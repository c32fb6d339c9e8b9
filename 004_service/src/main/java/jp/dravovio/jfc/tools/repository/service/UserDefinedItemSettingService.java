/*
 * Reads user-defined item settings from the .txt files in the repository's userDefinedItem folder,
 * one file per setting id. Every public method lists and parses the files again, so nothing is
 * cached. modelitems lines feed a map from setting id to model to item names, every other key
 * becomes a numbered rule in getUserDefinedItemSetting, and the headers use only the file names.
 */
package jp.dravovio.jfc.tools.repository.service;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import jp.dravovio.jfc.tools.repository.RepositoryManagerFactory;
import jp.dravovio.jfc.tools.repository.dto.UserDefinedItemSettingHeader;

/**
 * リポジトリの userDefinedItem フォルダのユーザ定義項目の設定です。（Bean "UserDefinedItemSettingService"）<br>
 * 設定 ID ごとのファイル ID.txt に、一行ずつ "規則キー=値" を書きます。"modelitems=モデルID.項目名,..." は
 * 設定を使うモデル項目です。# で始まる行は注釈です。
 */
public class UserDefinedItemSettingService {

	public static final String KEY = "model/userDefinedItem/@repositoryKey";
	public static final String VALUE = "model/userDefinedItem/@repositoryValue";

	private File[] files() {
		final File dir = new File(RepositoryManagerFactory.getInstance().getDirectory(), "userDefinedItem");
		// listFiles gives null when the folder is missing or unreadable, and that becomes an empty
		// array; the files come in whatever order the file system returns.
		final File[] files = dir.listFiles((d, name) -> name.endsWith(".txt"));
		return files == null ? new File[0] : files;
	}

	private static String id(final File file) {
		// Strips the .txt suffix: order.txt gives order.
		return file.getName().substring(0, file.getName().length() - ".txt".length());
	}

	/** @return ファイルの "キー=値" の行（順に） */
	private static List<String[]> lines(final File file) {
		final List<String[]> lines = new ArrayList<String[]>();
		try {
			for (final String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				final int eq = line.indexOf('=');
				// eq > 0 skips lines without '=' and lines that start with it, so a key is never
				// empty. Only the first '=' splits, so "a=b=c" gives key a and value b=c, both
				// trimmed. The # test is made before trimming.
				if (!line.startsWith("#") && eq > 0) {
					lines.add(new String[] { line.substring(0, eq).trim(), line.substring(eq + 1).trim() });
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return lines;
	}

	/**
	 * @return 設定 ID → モデルID → 項目名。設定が無い場合は null
	 */
	public TreeMap<String, TreeMap<String, Set<String>>> getUserDefinedItemSetModelitems() {
		final File[] files = files();
		if (files.length == 0) {
			// null rather than an empty map tells the caller that no setting file exists; a file
			// with no modelitems line still gets an empty entry.
			return null;
		}
		final TreeMap<String, TreeMap<String, Set<String>>> map = new TreeMap<String, TreeMap<String, Set<String>>>();
		for (final File file : files) {
			final TreeMap<String, Set<String>> models = new TreeMap<String, Set<String>>();
			for (final String[] line : lines(file)) {
				if (!line[0].equals("modelitems")) {
					continue;
				}
				// "order.code, order.name,memo" puts code and name under order; an entry with no
				// dot, or one that starts with a dot, is dropped, and only the first dot splits.
				for (final String item : line[1].split(",")) {
					final int dot = item.indexOf('.');
					if (dot > 0) {
						models.computeIfAbsent(item.substring(0, dot).trim(), k -> new TreeSet<String>())
								.add(item.substring(dot + 1).trim());
					}
				}
			}
			map.put(id(file), models);
		}
		return map;
	}

	public UserDefinedItemSettingHeader[] getUserDefinedItemSettingHeaders() {
		final File[] files = files();
		final UserDefinedItemSettingHeader[] headers = new UserDefinedItemSettingHeader[files.length];
		for (int i = 0; i < files.length; i++) {
			headers[i] = new UserDefinedItemSettingHeader(id(files[i]));
		}
		return headers;
	}

	public UserDefinedItemSetting getUserDefinedItemSetting(final String id) {
		final Map<Integer, Map<String, String>> items = new LinkedHashMap<Integer, Map<String, String>>();
		for (final File file : files()) {
			// Only the file whose name matches the id is read; an unknown id gives a setting with
			// an empty map.
			if (!id(file).equals(id)) {
				continue;
			}
			for (final String[] line : lines(file)) {
				if (line[0].equals("modelitems")) {
					continue;
				}
				final Map<String, String> item = new HashMap<String, String>();
				item.put(KEY, line[0]);
				item.put(VALUE, line[1]);
				// Rules are numbered from 1 in line order, skipping modelitems lines, so the third
				// other line gets 3; a key that repeats gets a number for each line.
				items.put(items.size() + 1, item);
			}
		}
		return new UserDefinedItemSetting(items);
	}
}
