package jp.dravovio.jfc.dao;

import java.io.Serializable;

import jp.dravovio.jfc.ActionParameter;
import jp.dravovio.jfc.model.ContainerBase;

/**
 * エンティティの DAO ヘルパーです。（生成されたアプリケーションが実装します）
 * @param <E> エンティティ
 * @param <PK> 主キー
 */
public interface DaoHelper<E extends ContainerBase<E>, PK extends Serializable> {

	/**
	 * @param entity エンティティ
	 * @return 主キー
	 */
	PK getPrimaryKey(E entity);

	/**
	 * @return 処理中のアクションパラメータ
	 */
	ActionParameter getActionParameter();
}
