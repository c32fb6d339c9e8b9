/*
 * Marks a property holding several values; it adds nothing beyond the base class's name and entity
 * link.
 */
package jp.dravovio.jfc.meta;

/**
 * 複数値のプロパティのメタ情報です。
 * @param <T> 要素の型
 */
public class MultiPropertyMeta<T> extends PropertyMetaBase<T> {

	public MultiPropertyMeta(final String name, final EntityMeta<?> entityMeta) {
		super(name, entityMeta);
	}
}
