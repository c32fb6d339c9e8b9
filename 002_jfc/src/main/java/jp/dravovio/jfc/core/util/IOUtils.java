package jp.dravovio.jfc.core.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * IOユーティリティクラスです。
 *
 */
public class IOUtils extends org.apache.commons.io.IOUtils {

	/** 改行コード（Macのデフォルト改行コード）です。 */
	public static final String LINE_SEPARATOR_MAC = "\r";

	/**
	 * Instances are not meant to be made; every member is static.
	 */
	protected IOUtils() {};

	/**
	 * 指定された文字列の改行コードを正規化した文字列を返します。<br>
	 * <br>
	 * Windows、Unix、Macの改行コードが混在している場合、システムの改行コードのみに統一します。<br>
	 * <br>
	 * @param target 対象文字列
	 * @return 正規化した文字列
	 */
	public static String normalizeLineSeparator(String target) {
		return normalizeLineSeparator(target, LineSeparator.SYSTEM);
	}

	/**
	 * 指定された文字列の改行コードを正規化した文字列を返します。<br>
	 * <br>
	 * Windows、Unix、Macの改行コードが混在している場合、指定された改行コードのみに統一します。<br>
	 * <br>
	 * @param target 対象文字列
	 * @param lineSeparator 改行コード
	 * @return 正規化した文字列
	 */
	public static String normalizeLineSeparator(String target, LineSeparator lineSeparator) {
		return normalizeLineSeparator(target, lineSeparator.toString());
	}

	/**
	 * 指定された文字列の改行コードを正規化した文字列を返します。<br>
	 * <br>
	 * Windows、Unix、Macの改行コードが混在している場合、指定された改行コードのみに統一します。<br>
	 * <br>
	 * タブや半角スペース等の配置変換は行いません。<br>
	 * <br>
	 * @param target 対象文字列
	 * @param lineSeparator 改行コード
	 * @return 正規化した文字列
	 */
	public static String normalizeLineSeparator(String target, final String lineSeparator) {
		// Blank input (null, empty or whitespace only) is returned untouched, so whitespace-only
		// text keeps its original line breaks.
		if (org.apache.commons.lang.StringUtils.isBlank(target)) {
			return target;
		}

		// Windows改行、またはMac改行 をUnix改行に統一
		target = target.replace(LineSeparator.WINDOWS.toString(), LineSeparator.UNIX.toString());
		// This must run after the Windows replace. Otherwise "a\r\nb" would turn into "a\n\nb"
		// instead of "a\nb".
		target = target.replace(LineSeparator.MAC.toString(), LineSeparator.UNIX.toString());

		// The text is already all "\n" at this point, so the final replace would change nothing.
		if (LineSeparator.UNIX.toString().equals(lineSeparator)) {
			return target;
		}

		return target.replace(LineSeparator.UNIX.toString(), lineSeparator);
	}

	/**
	 * Closeableを閉じます。<br>
	 * たとえcloseがIOExceptionをスローしても、例外は呼び出し元へスローされません。<br>
	 * なお、Closeableがnullの場合は、クローズを行いません。（クローズする対象が無いため）<br>
	 * @param closeable クローズするオブジェクト
	 */
	public static void closeQuietly(final Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (final IOException ioe) {
			// ignore
		}
	}
}
