package jp.dravovio.jfc.core.util;

import javax.servlet.http.HttpServletRequest;

import jp.dravovio.jfc.IActionParameter;
import jp.dravovio.jfc.model.pankuzu.Item;
import jp.dravovio.jfc.model.pankuzu.Pankuzu;

/**
 * パンくずユーティリティクラスです。
 *
 */
public class PankuzuUtils {

	/**
	 * コンストラクタです。外部用途で使用する事はありません。
	 */
	protected PankuzuUtils() {};

	/**
	 * 最後の要素を返します。（リクエストスコープのパンくずから取得します。）<br>
	 * <br>
	 * @param request リクエスト
	 * @return 最後の要素
	 */
	public static Item lastItem(final HttpServletRequest request) {
		// The breadcrumb is read from request scope under PankuzuAttrName. A value of another type
		// there causes a ClassCastException.
		Pankuzu pankuzu = (Pankuzu) request.getAttribute(IActionParameter.PankuzuAttrName);
		if (isEmpty(pankuzu)) {
			return null;
		}
		// Index size-1 is valid only because isEmpty has already ruled out null and size 0.
		return pankuzu.getItem(pankuzu.sizeItem() - 1);
	}

	/**
	 * パンくずが空かどうかを返します。<br>
	 * <br>
	 * @param pankuzu パンくず
	 * @return 結果 true=空, false=空じゃない
	 */
	public static boolean isEmpty(final Pankuzu pankuzu) {
		return (pankuzu == null || pankuzu.sizeItem() == 0);
	}

	/**
	 * URLを返します。<br>
	 * <br>
	 * @param item パンくず要素
	 * @return URL
	 */
	public static String url(final Item item) {
		if (item == null) {
			return "";
		}
		if (org.apache.commons.lang.StringUtils.isBlank(item.getUrl())) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(item.getUrl());
		// The query string is appended as stored, so it must carry its own leading "?". For
		// example, "/a" with "?x=1" gives "/a?x=1".
		if (org.apache.commons.lang.StringUtils.isBlank(item.getQuerystring())) {
			return sb.toString();
		} else {
			return sb.append(item.getQuerystring()).toString();
		}
	}

	/**
	 * パンくず全要素に同じクエリ文字列を付け加えます。
	 * @param pankuzu パンくず
	 * @param appendqs クエリ文字列
	 */
	public static void appendQueryStringForAllItem(final Pankuzu pankuzu, final String appendqs) {
		// pankuzu must not be null, and appendqs is added without encoding. A blank query plus
		// "k=v" gives "?k=v", and "?a=1" gives "?a=1&k=v".
		for (Item item : pankuzu.getItem()) {
			String qs = item.getQuerystring();
			if (org.apache.commons.lang.StringUtils.isBlank(qs)) {
				item.setQuerystring("?" + appendqs);
			} else {
				// すでにクエリとしてパラメータがある場合は"&"でつなげる
				item.setQuerystring(qs + "&" + appendqs);
			}
		}
	}

}
