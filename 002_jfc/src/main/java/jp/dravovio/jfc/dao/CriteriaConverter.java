package jp.dravovio.jfc.dao;

/**
 * 検索条件 C を検索基準に変換する基底クラスです。（生成されたアプリケーションが継承します）
 * @param <C> 検索条件クラス
 */
public abstract class CriteriaConverter<C> {
}
