/*
 * Exposes the Apache Commons Lang string helpers under this package and adds no methods of its
 * own.
 */
package jp.dravovio.jfc.core.util;

/**
 * 文字列ユーティリティです。
 */
public class StringUtils extends org.apache.commons.lang.StringUtils {

    protected StringUtils() {}

}
