package jp.dravovio.jfc.service;

/**
 * エンティティ E のサービスの基底クラスです。（生成されたアプリケーションが継承します）
 * @param <E> エンティティ
 * @param <C> 検索条件クラス
 */
public abstract class JFCAbstractEntityService<E, C> {
}
