/*
 * A breadcrumb node keeping only the screen name used to build its URL.
 */
package jp.dravovio.jfc;

/**
 * パンくずの節点です。名前は画面（URL "名前.do"）を表します。
 */
public class PankuzuNode {

	private final String name;

	public PankuzuNode(final String description, final String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
