/*
 * Marks a single-valued property; it only passes the name and entity meta to the base class.
 */
package jp.dravovio.jfc.meta;

/**
 * 単一値のプロパティのメタ情報です。
 * @param <T> プロパティの型
 */
public class PropertyMeta<T> extends PropertyMetaBase<T> {

	public PropertyMeta(final String name, final EntityMeta<?> entityMeta) {
		super(name, entityMeta);
	}
}
