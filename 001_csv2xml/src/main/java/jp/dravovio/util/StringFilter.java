/*
 * Converts one string into another; StringCommonFilter implements it with named transforms.
 */
package jp.dravovio.util;

/**
 * 文字列を変換するフィルタ.
 */
public interface StringFilter {
	String filter(String s);
}
