/*
 * Pairs one row's string values with their per-cell attributes.
 */
package jp.dravovio.jfc;

/**
 * 一行の値とセル属性です。
 */
public interface CellAttrs {

	String[] getValues();

	CellAttr[] getCellAttr();
}
