package jp.dravovio.jfc.dao;

import java.io.Serializable;

/**
 * エンティティ E の DAO の基底クラスです。（生成されたアプリケーションが継承します）
 * @param <E> エンティティ
 * @param <PK> 主キー
 */
public abstract class JFCHibernateDao<E, PK extends Serializable> {
}
