/*
 * Filters directory listings by file-name suffix, while one flag accepts or refuses every
 * directory outright. Suffixes are normalized to begin with a dot when the filter is built, and
 * accept compares only the tail of each name.
 */
package jp.dravovio.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * 拡張子でファイルを選ぶフィルタ. ディレクトリは directory の値で決まる.
 */
public class ExtensionFilenameFilter implements FilenameFilter {

	private String[] exts;
	private boolean directory;
	private boolean ignoreCase;

	/**
	 * @param exts	拡張子 ("csv" または ".csv").
	 * @param directory	ディレクトリを受け入れるか.
	 * @param ignoreCase	拡張子の大文字小文字を無視するか.
	 */
	public ExtensionFilenameFilter(String[] exts, boolean directory, boolean ignoreCase) {
		this.exts = new String[exts.length];
		for (int i = 0; i < exts.length; i++) {
			// Both "csv" and ".csv" become ".csv", so "data.csv" matches but "datacsv" does not.
			this.exts[i] = exts[i].startsWith(".") ? exts[i] : "." + exts[i];
		}
		this.directory = directory;
		this.ignoreCase = ignoreCase;
	}

	public boolean accept(File dir, String name) {
		if (new File(dir, name).isDirectory()) {
			return directory;
		}
		for (String ext : exts) {
			// When the name is shorter than the suffix the start offset is negative, and
			// regionMatches returns false instead of throwing, e.g. "a" against ".csv".
			if (name.regionMatches(ignoreCase, name.length() - ext.length(), ext, 0, ext.length())) {
				return true;
			}
		}
		return false;
	}

	public int getExtensionSize() {
		return exts.length;
	}

	public boolean getDirectory() {
		return directory;
	}
}
