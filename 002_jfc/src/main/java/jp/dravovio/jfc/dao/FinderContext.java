package jp.dravovio.jfc.dao;

/**
 * 検索条件 C による検索の状態です。（生成されたアプリケーションが実装します）
 * @param <C> 検索条件クラス
 */
public interface FinderContext<C> {
}
