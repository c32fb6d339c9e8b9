/*
 * Describes a property held by a container rather than an entity, linking back to the container's
 * meta.
 */
package jp.dravovio.jfc.meta;

/**
 * コンテナに属するプロパティのメタ情報です。
 * @param <X> プロパティの型
 */
public class ContainerPropertyMeta<X> extends PropertyMetaBase<X> {

	private final ContainerMeta<?> parent;

	public ContainerPropertyMeta(final String name, final ContainerMeta<?> parent) {
		// No entity meta is passed, so entityMeta() on this kind of property returns null.
		super(name, null);
		this.parent = parent;
	}

	public ContainerMeta<?> parent() {
		return parent;
	}
}
