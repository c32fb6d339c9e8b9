package jp.dravovio.jfc;

/**
 * セルの属性です。（読み込み元が提供します）
 */
public interface CellAttr {
}
