/*
 * Percent-encodes download file names as UTF-8.
 */
package jp.dravovio.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

/**
 * Web の文字列エンコードです。
 */
public class WebStringEncodeUtilities {

	/**
	 * 添付ファイル名を UTF-8 でパーセントエンコードします。（空白は %20）
	 */
	public static String encodeAttachedFileName(final String fname, final HttpServletRequest request) {
		try {
			// URLEncoder writes a space as + and a literal plus as %2B, so only spaces change
			// here; a b.csv becomes a%20b.csv.
			return URLEncoder.encode(fname, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
