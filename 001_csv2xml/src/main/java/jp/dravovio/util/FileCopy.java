/*
 * Copies and deletes files and directory trees through java.io.File. For a directory, copy turns
 * the space-separated extension list into an ExtensionFilenameFilter that also admits directories,
 * then walks the tree in copyDirectory. delete walks with the caller's filter and removes a
 * directory only once it is empty.
 */
package jp.dravovio.util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.StringTokenizer;

/**
 * ファイルとディレクトリのコピー、削除.
 */
public class FileCopy {

	/**
	 * コピーする. src がファイルなら dst (既存のディレクトリならその中) へ、
	 * ディレクトリなら拡張子の合うファイルを dst ディレクトリへコピーする.
	 * @param recursive	サブディレクトリもコピーするか.
	 * @param exts	空白区切りの拡張子. null ならすべて.
	 * @param ignoreCase	拡張子の大文字小文字を無視するか.
	 */
	public static void copy(File src, File dst, boolean recursive, String exts, boolean ignoreCase)
			throws IOException {
		if (!src.exists()) {
			throw new IOException(src + " does not exist.");
		}
		if (src.isFile()) {
			if (dst.isDirectory()) {
				// A file copied into an existing directory keeps its own name there, e.g. a.csv
				// into out becomes out/a.csv.
				dst = new File(dst, src.getName());
			}
			if (dst.getParentFile() != null) {
				dst.getParentFile().mkdirs();
			}
			Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.COPY_ATTRIBUTES);
			return;
		}
		FilenameFilter filter = null;
		if (exts != null) {
			StringTokenizer stk = new StringTokenizer(exts);
			String[] list = new String[stk.countTokens()];
			for (int i = 0; i < list.length; i++) {
				list[i] = stk.nextToken();
			}
			// Directories must pass the filter so that recursion can reach them; only plain files
			// are checked against the extensions.
			filter = new ExtensionFilenameFilter(list, true, ignoreCase);
		}
		copyDirectory(src, dst, recursive, filter);
	}

	private static void copyDirectory(File src, File dst, boolean recursive, FilenameFilter filter)
			throws IOException {
		// The target directory and its parents are created before listing; an existing directory
		// is reused.
		if (!dst.isDirectory() && !dst.mkdirs()) {
			throw new IOException(dst + " cannot be created.");
		}
		File[] files = src.listFiles(filter);
		// listFiles returns null, not an empty array, when src cannot be listed.
		if (files == null) {
			throw new IOException(src + " cannot be read.");
		}
		for (File file : files) {
			File to = new File(dst, file.getName());
			if (file.isDirectory()) {
				if (recursive) {
					copyDirectory(file, to, recursive, filter);
				}
			} else {
				Files.copy(file.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
	}

	/**
	 * 削除する. ファイルならそれを、ディレクトリならフィルタが受け入れる中身を削除する.
	 * 受け入れたサブディレクトリは recursive のとき中身を削除し、空になれば削除する.
	 * フィルタが null のとき、空になったディレクトリ自身も削除する.
	 */
	public static void delete(File file, boolean recursive, FilenameFilter filter)
			throws IOException {
		if (file.isDirectory()) {
			File[] files = file.listFiles(filter);
			if (files == null) {
				throw new IOException(file + " cannot be read.");
			}
			for (File child : files) {
				if (child.isDirectory()) {
					if (recursive) {
						delete(child, recursive, filter);
						// With required false, a subdirectory that still holds files the filter
						// skipped is left in place without an error.
						deleteFile(child, false);
					}
				} else {
					deleteFile(child, true);
				}
			}
			if (filter == null) {
				deleteFile(file, false);
			}
		} else if (file.exists()) {
			deleteFile(file, true);
		}
	}

	private static void deleteFile(File file, boolean required) throws IOException {
		String[] rest = file.list();
		// list() is null for a plain file, so files are deleted directly; a non-empty directory
		// makes the condition false and is skipped silently even when required.
		if ((rest == null || rest.length == 0) && !file.delete() && required) {
			throw new IOException(file + " cannot be deleted.");
		}
	}
}
