/*
 * Stores a property's name and its owning entity meta; DetachedCriteria uses name() as the
 * property text in the conditions it builds.
 */
package jp.dravovio.jfc.meta;

/**
 * プロパティのメタ情報です。名前は親クラスのフィールド名です。
 * @param <P> プロパティの型
 */
public abstract class PropertyMetaBase<P> {

	private final String name;
	/**
	 * May be null, because ContainerPropertyMeta passes none.
	 */
	private final EntityMeta<?> entityMeta;

	protected PropertyMetaBase(final String name, final EntityMeta<?> entityMeta) {
		this.name = name;
		this.entityMeta = entityMeta;
	}

	public String name() {
		return name;
	}

	public EntityMeta<?> entityMeta() {
		return entityMeta;
	}
}
