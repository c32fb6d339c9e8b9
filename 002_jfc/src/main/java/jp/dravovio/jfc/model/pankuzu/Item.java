/*
 * Plain bean for one breadcrumb link; url and querystring are set separately, and either may stay
 * null.
 */
package jp.dravovio.jfc.model.pankuzu;

/**
 * パンくずの要素です。クエリ文字列は先頭の "?" を含みます。
 */
public class Item {

	private String url;

	private String querystring;

	public String getUrl() {
		return url;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

	public String getQuerystring() {
		return querystring;
	}

	public void setQuerystring(final String querystring) {
		this.querystring = querystring;
	}
}
