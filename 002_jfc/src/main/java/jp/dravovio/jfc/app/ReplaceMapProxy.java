/*
 * Lookup source that ReplaceMap consults for keys it lacks.
 */
package jp.dravovio.jfc.app;

/**
 * ReplaceMap に自身にない置換値を補う参照先として登録するもの。
 */
public interface ReplaceMapProxy<K, V>{
	public boolean containsKey(final Object k);
	public V get(final Object k);
}
