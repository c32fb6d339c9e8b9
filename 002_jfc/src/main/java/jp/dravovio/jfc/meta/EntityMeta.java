/*
 * Holds the entity's Class object; subclasses such as JuserMeta add per-property meta fields.
 */
package jp.dravovio.jfc.meta;

/**
 * エンティティのメタ情報です。
 * @param <E> エンティティ
 */
public class EntityMeta<E> {

	private final Class<E> entityClass;

	public EntityMeta(final Class<E> entityClass) {
		this.entityClass = entityClass;
	}

	public Class<E> entityClass() {
		return entityClass;
	}
}
