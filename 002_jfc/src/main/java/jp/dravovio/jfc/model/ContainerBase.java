package jp.dravovio.jfc.model;

/**
 * モデル（コンテナ）の基底クラスです。複製にはコピーコンストラクタを使用します。
 * @param <E> モデル自身の型
 */
public abstract class ContainerBase<E extends ContainerBase<E>> {
}
